package cc.sylatro.app.applets

import org.json.JSONArray
import org.json.JSONObject

/**
 * An applet's local tables: the applet declares them in processing.tables.
 * Pure compiling and validation of those declarations.
 */
object AppletTables {
    /** Table and column ids. */
    private val ID = Regex("^[a-z][a-z0-9_]{0,31}$")
    private val PHOTO_REF = Regex("^kept:[a-z0-9]{1,40}$")

    /** The column types the host knows. */
    private val TYPES = listOf("text", "number", "integer", "boolean", "time", "date", "choice", "photo", "json")
    /** Reserved by the host: every row carries them, columns may not. */
    private val RESERVED = setOf("id", "at", "by")

    /** The only fields a table declaration may carry; anything else is refused - a
     * misspelled knob must never pass for effective. */
    private val TABLE_FIELDS = setOf("id", "label", "columns", "keep_days", "max_rows", "share_with_installer")
    private val COLUMN_FIELDS = setOf("type", "label", "options", "description")

    /**
     * A column as [parse] compiled it; its id is already vetted.
     */
    data class Column(
        private val id: String,
        val type: String,
        private val label: String,
        /** Only meaningful for `choice`. */
        private val options: List<String>,
        /**
         * Optional prose about the column's contents; required for `json` columns.
         */
        private val description: String?,
    )

    data class Table(
        val id: String,
        private val label: String,
        val columns: Map<String, Column>,
        private val keepDays: Int,
        val maxRows: Int,
        private val shared: Boolean,
    )

    private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    /** A comma followed by exactly three digits: a thousands separator. */
    private val THOUSANDS = Regex(",(?=\\d{3}(\\D|$))")
    /** A plain decimal: an optional sign, an integer part, an optional fraction and exponent. */
    private val PLAIN_NUMBER = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")

    /** Refusals name the fix; a table declaration gone wrong is an [AppletPackage.Bad]. */
    private fun bad(message: String): Nothing = throw AppletPackage.Bad(message)

    /** Optional human label (1-80 chars); defaults to the id. */
    private fun label(obj: JSONObject, default: String, context: String): String {
        val raw = obj.opt("label") ?: return default
        if (raw !is String) bad("$context: label must be text.")
        val value = raw.trim()
        if (value.isEmpty() || value.length > 80) bad("$context: label must be 1-80 characters.")
        return value
    }

    private fun whole(obj: JSONObject, key: String, default: Int, min: Int, max: Int, context: String): Int {
        val raw = obj.opt(key) ?: return default
        if (raw !is Int && raw !is Long || raw.toLong() < min || raw.toLong() > max) {
            bad("$context: $key must be a whole number from $min to $max.")
        }
        return (raw as Number).toInt()
    }

    /**
     * Compile and validate processing.tables. Zero or absent is a valid (empty)
     * result - the applet simply has no tables.
     */
    fun parse(processing: JSONObject): List<Table> {
        val raw = processing.opt("tables") ?: return emptyList()
        if (raw == JSONObject.NULL) return emptyList()
        val list = raw as? JSONArray
            ?: bad("processing.tables must be a list of tables.")
        if (list.length() > 3) bad("An applet may declare at most 3 tables.")

        val tables = mutableListOf<Table>()
        for (i in 0 until list.length()) {
            val obj = list.opt(i) as? JSONObject
                ?: bad("processing.tables[$i] must be an object.")
            val id = obj.opt("id") as? String
            if (id == null || !ID.matches(id)) {
                bad("processing.tables[$i]: id must be 1-32 lowercase letters, digits or _ and start with a letter.")
            }
            val name = "Table $id"
            if (tables.any { it.id == id }) bad("$name is declared twice.")
            obj.keys().asSequence().firstOrNull { it !in TABLE_FIELDS }?.let {
                bad("$name: $it isn't a table field (${TABLE_FIELDS.joinToString()}).")
            }
            val label = label(obj, id, name)

            val cols = obj.opt("columns") as? JSONObject
                ?: bad("$name needs columns: an object of 1-16 columns.")
            if (cols.length() !in 1..16) bad("$name needs 1-16 columns.")
            val columns = LinkedHashMap<String, Column>()
            for (cid in cols.keys()) {
                val ctx = "$name, column $cid"
                if (!ID.matches(cid)) bad("$name: column id $cid must be 1-32 lowercase letters, digits or _ and start with a letter.")
                if (cid in RESERVED) bad("$name: $cid can't be a column id; every row already has ${RESERVED.joinToString()}.")
                val col = cols.opt(cid) as? JSONObject
                    ?: bad("$ctx must be an object {type, label?, options?}.")
                col.keys().asSequence().firstOrNull { it !in COLUMN_FIELDS }?.let {
                    bad("$ctx: $it isn't a column field (${COLUMN_FIELDS.joinToString()}).")
                }
                val type = col.opt("type") as? String
                if (type == null || type !in TYPES) bad("$ctx: type must be one of ${TYPES.joinToString()}.")
                val options = if (type == "choice") {
                    val opts = col.opt("options") as? JSONArray
                        ?: bad("$ctx: a choice column needs options, a list of 2-32 texts.")
                    if (opts.length() !in 2..32) bad("$ctx needs 2-32 options.")
                    (0 until opts.length()).map { j ->
                        (opts.opt(j) as? String)?.takeIf { it.isNotBlank() && it.length <= 80 }
                            ?: bad("$ctx: each option must be text of 1-80 characters.")
                    }.also { if (it.toSet().size != it.size) bad("$ctx: options must differ.") }
                } else {
                    if (col.has("options")) bad("$ctx: only a choice column takes options.")
                    emptyList()
                }
                // Any column may carry the prose; only json requires it.
                val description = col.opt("description")?.let { value ->
                    if (value !is String) bad("$ctx: description must be text.")
                    value.trim().takeIf { it.isNotEmpty() && it.length <= 1024 }
                        ?: bad("$ctx: description must be 1-1024 characters.")
                }
                if (type == "json" && description == null) {
                    bad("$ctx: a json column needs a description of its contents and structure.")
                }
                columns[cid] = Column(cid, type, label(col, cid, ctx), options, description)
            }

            tables.add(
                Table(
                    id = id,
                    label = label,
                    columns = columns,
                    keepDays = whole(obj, "keep_days", 90, 1, 3650, name),
                    maxRows = whole(obj, "max_rows", 1000, 1, 10000, name),
                    shared = when (val v = obj.opt("share_with_installer")) {
                        null -> false
                        is Boolean -> v
                        else -> bad("$name: share_with_installer must be true or false.")
                    },
                )
            )
        }
        return tables
    }
}
