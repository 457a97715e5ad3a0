/*
 * Validates a share step that exports one applet table as a PDF or CSV, and turns such a step into
 * a short sentence for people to read. check walks the step's keys in a fixed order: envelope and
 * unknown keys, then table, as, title, columns, group_by, totals, photos and where. Each column
 * reference goes through checkColumn, which tests the id's shape and, when a table map is given,
 * whether the table has that column. Every failure goes to the caller's bad callback, so the first
 * problem found ends the check.
 */
package cc.sylatro.app.applets

import org.json.JSONArray
import org.json.JSONObject

object AppletExport {
    val FIELDS = setOf(
        "table", "as", "title", "columns", "group_by", "totals",
        "photos", "where",
    )
    private val AUTHORING_FIELDS = FIELDS - setOf("totals", "photos")
    private val FORMATS = setOf("text", "number", "money", "yes_no", "date", "time")
    private val COLUMN_FIELDS = setOf("key", "label", "format", "currency")
    private val TESTS = setOf("is", "is_not", "in", "at_least", "below", "exists")
    /**
     * A table or column id is 1-32 characters: a lowercase letter, then lowercase letters, digits
     * or underscores. For example, "line_items" passes, but "2x" and "Total" fail.
     */
    private val ID = Regex("^[a-z][a-z0-9_]{0,31}$")
    private val CURRENCY = Regex("^[A-Z]{3}$")
    private val PLAIN_TYPES = setOf("text", "number", "integer", "boolean", "time", "date", "choice")

    /// Validates a share step; every problem is reported through [bad],
    /// which never returns.
    fun check(
        step: JSONObject, at: String, tables: Map<String, Set<String>>? = null,
        row: Boolean = false, bad: (String) -> Nothing,
    ) {
        // Steps inside a row may also carry these envelope keys. Any other step may carry only
        // "type" besides the share fields.
        val envelope = if (row) {
            setOf("type", "id", "only_if", "on_error", "retries")
        } else setOf("type")
        // Only the first unknown key is reported, even when there are several.
        val extra = step.keys().asSequence().firstOrNull { it !in FIELDS && it !in envelope }
        if (extra != null) bad("$at: $extra isn't a field of share (${FIELDS.joinToString()}).")
        val table = step.opt("table") as? String
        // The id's shape is checked even when no table map is given. A missing or non-string table
        // fails here.
        if (table == null || !ID.matches(table)) {
            bad("$at: table must be a table id of the applet (in processing.tables).")
        }
        // opt gives null for a missing key, and null isn't in the set, so a missing "as" fails
        // too.
        if (step.opt("as") !in setOf("pdf", "csv")) bad("$at: as must be pdf or csv.")
        step.opt("title")?.let {
            if (it !is String || it.isBlank() || it.length > 120) {
                bad("$at: title must be text of 1-120 characters.")
            }
        }
        /// Columns the export can carry: the source table's fields
        /// plus "at", which every record has.
        val columns = tables?.get(table)?.plus("at")
        // When tables is null, membership is never checked, and columns stays null so that
        // checkColumn only tests shapes.
        if (tables != null && columns == null) {
            bad("$at: table $table isn't in processing.tables${
                if (tables.isEmpty()) "" else " (${tables.keys.joinToString()})"}.")
        }
        step.opt("columns")?.let {
            // Because bad returns Nothing, it is smart-cast to JSONArray after this line.
            if (it !is JSONArray) bad("$at: columns must be a list of column ids or {key, label, format}.")
            if (it.length() !in 1..16) bad("$at: columns must hold 1-16 columns.")
            for (i in 0 until it.length()) {
                when (val column = it.opt(i)) {
                    is String -> checkColumn(bad, table, columns, column, "$at.columns[$i]")
                    is JSONObject -> {
                        val stray = column.keys().asSequence()
                            .firstOrNull { it !in COLUMN_FIELDS }
                        if (stray != null) bad("$at.columns[$i]: $stray isn't a column field (${
                            COLUMN_FIELDS.joinToString()}).")
                        // "key" is required, because a missing key gives null and checkColumn
                        // rejects anything that isn't a String.
                        checkColumn(bad, table, columns, column.opt("key"), "$at.columns[$i].key")
                        column.opt("label")?.let {
                            if (it !is String || it.isBlank() || it.length > 80) {
                                bad("$at.columns[$i].label must be 1-80 characters.")
                            }
                        }
                        column.opt("format")?.let {
                            if (it !in FORMATS) bad("$at.columns[$i].format must be one of ${
                                FORMATS.joinToString()}.")
                        }
                        column.opt("currency")?.let {
                            if (it !is String || !CURRENCY.matches(it)) {
                                bad("$at.columns[$i].currency must be a 3-letter code, like USD.")
                            }
                        }
                    }
                    else -> bad("$at.columns[$i] must be a column id or {key, label, format}.")
                }
            }
        }
        // group_by is a single column id, not a list.
        step.opt("group_by")?.let { checkColumn(bad, table, columns, it, "$at.group_by") }
        step.opt("totals")?.let {
            if (it !is JSONArray) bad("$at: totals must be a list of number column ids.")
            if (it.length() !in 1..8) bad("$at: totals must hold 1-8 columns.")
            for (i in 0 until it.length()) {
                // Each total is checked only as a column of the table, just like any other column
                // reference.
                checkColumn(bad, table, columns, it.opt(i), "$at.totals[$i]")
            }
        }
        step.opt("photos")?.let {
            if (it != "thumbs" && it != "none") bad("$at: photos must be thumbs or none.")
        }
        step.opt("where")?.let { where ->
            if (where !is JSONObject) bad("$at: where must be {\"column\": \"<id>\", \"is\": …}.")
            checkColumn(bad, table, columns, where.opt("column"), "$at.where.column")
            // Every key except "column" counts as a test. For example, {"column": "qty",
            // "at_least": 5} gives ["at_least"]; adding "below" makes two tests and fails.
            val test = where.keys().asSequence().filter { it != "column" }.toList()
            if (test.size != 1 || test[0] !in TESTS) {
                bad("$at: where needs exactly one test: ${TESTS.joinToString()}.")
            }
            // test[0] exists here, because the check above stops on any list whose size isn't 1.
            val value = where.opt(test[0])
            when (test[0]) {
                "in" -> if (value !is JSONArray || value.length() !in 1..20) {
                    bad("$at: where.in must be a list of 1-20 values.")
                }
                "at_least", "below" -> if (value !is Number) {
                    bad("$at: where.${test[0]} must be a number.")
                }
                "is", "is_not" -> if (value !is String && value !is Number && value !is Boolean) {
                    bad("$at: where.${test[0]} must be text, a number or true/false.")
                }
                "exists" -> if (value !is Boolean) {
                    bad("$at: where.exists must be true or false.")
                }
            }
        }
    }

    /**
     * Shape comes first, so a null or non-string value never reaches the membership test.
     */
    private fun checkColumn(
        bad: (String) -> Nothing, table: String, columns: Set<String>?,
        value: Any?, at: String,
    ) {
        if (value !is String || !ID.matches(value)) {
            bad("$at must be a column id of $table.")
        }
        // The allowed set includes "at", so every table accepts it as a column.
        if (columns != null && value !in columns) {
            bad("$at: $table has no column $value (${columns.joinToString()}).")
        }
    }

    fun words(step: JSONObject): String {
        val asCsv = step.optString("as") == "csv"
        // Any step whose "as" isn't "csv", including a missing one, gets this fixed notice.
        if (!asCsv) return "legacy PDF export unavailable (choose CSV or structured table data)"
        // optString gives "" for a missing title, so a blank title falls back to the table id. The
        // result keeps only the first 60 characters.
        val title = step.optString("title").ifBlank { step.optString("table") }.take(60)
        return "share \"$title\" as a CSV file (you choose where it goes)"
    }
}
