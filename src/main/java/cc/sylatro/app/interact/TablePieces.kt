/*
 * Validates the JSON params of the table, gallery and camera pieces and raises CardPieces.Bad with
 * a path-prefixed message at the first problem found. tableOf resolves a view's single $source ref
 * through the sources object to a table id. checkTable and checkGallery take that id, which may be
 * null, and check column refs against scope.columnTypes. They check types only when that table's
 * columns are known. checkCamera instead requires a known table, passes each row value to the
 * caller's value callback and returns the table id. Nothing is stored between calls.
 */
package cc.sylatro.app.interact

import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks the params of the table, gallery and camera pieces
 * against the column types the scope knows for each table.
 */
object TablePieces {

    private val SIZES = setOf("large", "medium")
    private val LENSES = setOf("back", "front")
    private val NUMERIC = setOf("number", "integer")
    /**
     * Anchored at both ends, so a key is 1-40 letters, digits, underscores, dollars or hyphens and
     * nothing else; "a b" or a 41-character name fails.
     */
    private val KEY = Regex("^[A-Za-z0-9_$-]{1,40}$")

    /**
     * Because it returns Nothing, callers can put it after ?: or at the end of a function, and
     * Kotlin treats the code after it as unreachable.
     */
    private fun bad(message: String): Nothing = throw CardPieces.Bad(message)

    /** A column's declared type in a table, for refs
     *  that must point at the right kind of column. `null` when
     *  the table isn't known at check time. A name that IS
     *  known but isn't a column of the table is always a
     *  mistake, so that still raises. */
    private fun column(tableId: String?, scope: CardPieces.Scope, key: String, path: String): String? {
        // There are two null exits: no table id, or an id that has no entry in columnTypes. Either
        // way, callers skip their type checks.
        if (tableId == null) return null
        val cols = scope.columnTypes[tableId] ?: return null
        // For example, with cols {"name": "text", "qty": "number"}, the key "price" raises and the
        // message lists "name, qty".
        return cols[key] ?: bad("$path: $key isn't a column of $tableId (${cols.keys.joinToString()}).")
    }

    /** A bare-token column ref. */
    private fun key(v: Any?, path: String): String {
        // A non-string or a string that fails KEY both fall through to bad, so no return is needed
        // after it.
        if (v is String && v.matches(KEY)) return v
        bad("$path must name a column, like \"category\".")
    }

    /** The table behind a view: the `{"$source":
     *  "<name>"}` or `{"$source": "<name>.items"}` it draws,
     *  resolved through `sources` to its table, or
     *  `null` when the data isn't a source of a table. */
    fun tableOf(items: Any?, sources: JSONObject): String? {
        // Only an object with exactly one key, $source, whose value is a string counts;
        // {"$source": "x", "y": 1} gives null.
        val ref = (items as? JSONObject)?.takeIf { it.length() == 1 }?.opt("\$source") as? String ?: return null
        val parts = ref.split('.')
        // "crops" and "crops.items" pass; "crops.rows" and "a.b.c" return null.
        if (parts.size > 2 || (parts.size == 2 && parts[1] != "items")) return null
        // The ifEmpty turns a missing or blank table name into null.
        return sources.optJSONObject(parts[0])?.optString("table")?.ifEmpty { null }
    }

    /** The table piece's params: `group_by`, `totals`, `marks`,
     *  `photo`, `owner_edit` and `limit`, checked against the
     *  table's column types where those are known. */
    fun checkTable(p: JSONObject, at: String, tableId: String?, scope: CardPieces.Scope) {
        val cols = p.optJSONArray("columns")
        // Entries that aren't objects are skipped, and with no columns array the set is empty, so
        // every totals entry then fails the check below.
        val colKeys = if (cols != null) (0 until cols.length())
            .mapNotNull { cols.optJSONObject(it)?.optString("key") }.toSet() else emptySet()
        // group_by must only be a column of the table; its type isn't constrained.
        p.opt("group_by")?.let { groupBy ->
            column(tableId, scope, key(groupBy, "$at.group_by"), "$at.group_by")
        }
        p.opt("totals")?.let { totals ->
            val arr = totals as? JSONArray
                ?: bad("$at.totals must be a list of number columns, like [\"new_usd\"].")
            // An empty list fails, and so does a list of seven.
            if (arr.length() !in 1..6) bad("$at.totals must name 1-6 columns.")
            for (i in 0 until arr.length()) {
                val ck = key(arr.opt(i), "$at.totals[$i]")
                // When the table is unknown, declared is null and the type check is skipped, but
                // the colKeys check still runs.
                val declared = column(tableId, scope, ck, "$at.totals")
                if (declared != null && declared !in NUMERIC)
                    bad("$at.totals: $ck is a $declared column; totals add up number or integer columns only.")
                // A total uses its column's format, so the column must be listed too.
                if (ck !in colKeys)
                    bad("$at.totals: $ck must also be one of the piece's columns (its total uses that column's format).")
            }
        }
        // marks show boolean columns, either as `true` or with
        // words for the true and false values.
        p.opt("marks")?.let { marks ->
            val obj = marks as? JSONObject
                ?: bad("$at.marks must be an object like {\"insurable\": {\"true\": \"Insurable\", \"false\": \"Not insurable\"}}.")
            if (obj.length() !in 1..3) bad("$at.marks must name 1-3 columns.")
            for (k in obj.keys()) {
                // The returned key is dropped; the call only rejects names that fail KEY.
                key(k, "$at.marks")
                val declared = column(tableId, scope, k, "$at.marks")
                if (declared != null && declared != "boolean")
                    bad("$at.marks: $k is a $declared column; a mark shows a true/false column.")
                val v = obj.opt(k)
                // Only the literal true skips the words object; false or a string lands in the
                // branch below and fails the object cast.
                if (v != true) {
                    val words = v as? JSONObject
                        ?: bad("$at.marks.$k must be true or {\"true\": \"…\", \"false\": \"…\"}.")
                    for (w in words.keys()) {
                        if (w != "true" && w != "false")
                            bad("$at.marks.$k: use the keys true and false.")
                        // The text is trimmed before measuring, so "   " counts as 0 characters
                        // and fails.
                        val text = (words.opt(w) as? String)?.trim()
                        if (text == null || text.length !in 1..40)
                            bad("$at.marks.$k.$w must be 1-40 characters.")
                    }
                }
            }
        }
        // photo names a photo column and, optionally, a box,
        // which must be a text column.
        p.opt("photo")?.let { photo ->
            val po = photo as? JSONObject
                ?: bad("$at.photo must be {\"column\": \"photo\", \"box\": \"box\"}.")
            // Only the first disallowed key is reported.
            po.keys().asSequence().firstOrNull { it !in setOf("column", "box") }
                ?.let { bad("$at.photo: $it isn't allowed (column, box).") }
            val shot = key(po.opt("column"), "$at.photo.column")
            val declared = column(tableId, scope, shot, "$at.photo.column")
            if (declared != null && declared != "photo")
                bad("$at.photo.column: $shot is a $declared column, not a photo column.")
            po.opt("box")?.let { b ->
                val box = key(b, "$at.photo.box")
                val kept = column(tableId, scope, box, "$at.photo.box")
                if (kept != null && kept != "text")
                    bad("$at.photo.box: $box is a $kept column; a box is kept in a text column.")
            }
        }
        // owner_edit, when true, needs a table source.
        p.opt("owner_edit")?.let { edit ->
            if (edit !is Boolean) bad("$at.owner_edit must be true or false.")
            if (edit && tableId == null)
                bad("$at.owner_edit works only on rows of an on-phone table (a table source).")
        }
        // The row cap lifts from 50 to 500 under group_by.
        val lim = if (p.has("group_by")) 500 else 50
        val limit = p.opt("limit")
        // The limit must arrive as an Int; 10.5 or "10" is rejected.
        if (limit != null && !(limit is Int && limit in 1..lim))
            bad("$at.limit must be 1-$lim${if (lim == 50) " (up to 500 with group_by)." else "."}")
    }

    /** The gallery's params: `photo`, `caption`, `caption_count`
     *  and `words` (value → words). A caption may also name one of
     *  the row builtins at, id, taken_at and ref. */
    fun checkGallery(p: JSONObject, at: String, tableId: String?, scope: CardPieces.Scope) {
        p.opt("photo")?.let { ph ->
            val photo = key(ph, "$at.photo"); val t = column(tableId, scope, photo, "$at.photo")
            if (t != null && t != "photo") bad("$at.photo: $photo is a $t column, not a photo column.")
        }
        // A caption that isn't a string is ignored rather than rejected.
        val caption = p.opt("caption") as? String
        // The builtins skip the column lookup; any other caption must be a column of a known
        // table, with no KEY or type check.
        if (caption != null && caption !in setOf("at", "id", "taken_at", "ref"))
            column(tableId, scope, caption, "$at.caption")
        // caption_count must name a column, but its type isn't checked.
        p.opt("caption_count")?.let { cc -> column(tableId, scope, key(cc, "$at.caption_count"), "$at.caption_count") }
        p.opt("words")?.let { w ->
            val o = w as? JSONObject
                ?: bad("$at.words must be an object of value → words.")
            // {"a": "Apple"} passes; 33 entries, an empty word or a non-string value makes ok
            // false.
            val ok = o.length() in 1..32 && o.keys().asSequence().all {
                val s = o.opt(it) as? String; s != null && s.length in 1..80
            }
            if (!ok) bad("$at.words must map 1-32 values to words of 1-80 characters.")
        }
    }

    /** The camera piece's params. `{"table", "photo": "photo", "row":
     *  {column: value}, "size": "large", "lens": "back"}`. `table` must
     *  name a known table; `photo` names its photo column and defaults
     *  to `photo`; `row` fills other columns and may not name that
     *  photo column; `size` is large or medium; `lens` is back or
     *  front. Returns the table id. */
    fun checkCamera(p: Any?, at: String, scope: CardPieces.Scope, value: (Any?, String) -> Unit): String {
        val s = p as? JSONObject
            ?: bad("$at must be {\"table\": \"photos\", \"photo\": \"photo\", \"row\": {…}, \"size\": \"large\"}.")
        s.keys().asSequence()
            .firstOrNull { it !in setOf("table", "photo", "row", "size", "lens") }
            ?.let { bad("$at: $it isn't allowed (table, photo, row, size, lens).") }
        val tableId = s.optString("table")
        // Unlike column(), an unknown table is an error here, since the piece needs the table's
        // column types.
        val cols = scope.columnTypes[tableId]
            ?: bad("$at.table must name an on-phone table in processing.tables.")
        // A missing photo defaults to "photo"; a present non-string value fails the cast.
        val photo = (s.opt("photo") ?: "photo") as? String
            ?: bad("$at.photo must name the table's photo column.")
        // One test covers both a missing column (null) and a wrongly typed one; the message is
        // chosen by whether the name is among the columns.
        if (cols[photo] != "photo")
            bad("$at.photo: $photo ${if (photo in cols) "is a ${cols[photo]} column, not a photo column." else "isn't a column of $tableId."}")
        s.opt("row")?.let { rv ->
            val row = rv as? JSONObject ?: bad("$at.row must be an object of column → value.")
            for (k in row.keys()) {
                if (k !in cols) bad("$at.row: $k isn't a column of $tableId.")
                // The photo column is filled by each shot, so a preset value for it is refused.
                if (k == photo) bad("$at.row: $k is filled with each photo.")
                // Each value is handed to the caller's check along with its path; this object does
                // not check the value.
                value(row.opt(k), "$at.row.$k")
            }
        }
        // SIZES holds strings, so a non-string size fails the membership test too.
        s.opt("size")?.let { if (it !in SIZES) bad("$at.size must be large or medium.") }
        s.opt("lens")?.let { if (it !in LENSES) bad("$at.lens must be back or front.") }
        return tableId
    }
}
