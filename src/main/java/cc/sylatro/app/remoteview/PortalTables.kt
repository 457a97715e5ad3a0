/*
 * Reads and checks the table side of an applet's ui.portal declaration. tablesOf returns the
 * declared ids that fit the id pattern, and portalIsInterface counts any such id as making this a
 * table portal. check validates tables and actions against the applet's own table ids, card button
 * ids and row limits, and buttonIds collects those button ids from the card JSON. Like
 * PortalRecords.checkDeclaration, check reads "portal" directly from the object passed in.
 */
package cc.sylatro.app.remoteview

import org.json.JSONArray
import org.json.JSONObject

/**
 * The table half: an applet shows its own tables as a grid, and offers to remote
 * its own card as a portal page.
 *
 * ui.portal.tables names up to 3 of the applet's own table ids, shown in order;
 * ui.portal.actions names which of the card's buttons to offer remotely.
 */
object PortalTables {

    private val ID = Regex("^[a-z][a-z0-9_-]{0,31}$")

    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

    private fun portal(install: JSONObject?) = install?.optJSONObject("ui")?.optJSONObject("portal")

    /** The tables the applet wants shown (ids only), in declared order. */
    fun tablesOf(install: JSONObject?): List<String> =
        strings(portal(install)?.optJSONArray("tables")).filter { ID.matches(it) }

    /** True when the declaration is a table-portal (has tables), not a record-screen one. */
    fun portalIsInterface(install: JSONObject?): Boolean = tablesOf(install).isNotEmpty()

    /**
     * The reason the table part of a declaration is malformed, or null when it is fine.
     * @param tableIds the applet's own table ids.
     * @param buttonIds the ids of buttons on the applet's card.
     * @param maxRows a table id -> its max_rows.
     */
    fun check(
        install: JSONObject?, tableIds: Set<String>, buttonIds: Set<String>, maxRows: Map<String, Int>
    ): String? {
        val portal = install?.optJSONObject("portal") ?: return null
        // Declaring both is refused before either list is looked at.
        if (portal.has("tables") && portal.has("records"))
            return "ui.portal takes tables or records, not both."
        val tables = portal.opt("tables")
        if (tables != null) {
            // A non-array value, an empty array or more than three entries all fail here.
            if (tables !is JSONArray || tables.length() !in 1..3)
                return "ui.portal.tables must list 1-3 of the applet's table ids."
            for (i in 0 until tables.length()) {
                val id = tables.opt(i) as? String
                if (id == null || id !in tableIds)
                    return "ui.portal.tables: ${tables.opt(i)} isn't one of the applet's tables (${tableIds.joinToString()})."
                // A table with no entry in maxRows counts as 0 rows. So only a known max_rows
                // above 1000 is refused; for example, 5000 fails and 1000 passes.
                if ((maxRows[id] ?: 0) > 1000)
                    return "ui.portal.tables: $id keeps up to ${maxRows[id]} rows; a portal shows at most 1000 (set its max_rows to 1000 or fewer)."
            }
        }
        val actions = portal.opt("actions")
        if (actions != null) {
            // Actions are refused whenever the tables key is missing, and this is checked before
            // the shape of actions.
            if (!portal.has("tables")) return "ui.portal.actions needs ui.portal.tables (the portal they act on)."
            // An empty actions array passes; only a non-array value or more than 8 entries fails.
            if (actions !is JSONArray || actions.length() > 8) return "ui.portal.actions must list at most 8 of the card's button ids."
            for (i in 0 until actions.length()) {
                val id = actions.opt(i) as? String
                if (id == null || id !in buttonIds)
                    return "ui.portal.actions: ${actions.opt(i)} isn't the id of a button on the applet's card."
            }
        }
        return null
    }

    /** The ids of every button anywhere on the applet's card (the buttons piece's items). */
    fun buttonIds(json: JSONObject?): Set<String> {
        val pieces = json?.optJSONArray("pieces") ?: return emptySet()
        // The linked set keeps ids in the order they are first met and drops duplicates. Items
        // with no object or an empty id are skipped.
        val ids = LinkedHashSet<String>()
        for (i in 0 until pieces.length()) {
            val piece = pieces.optJSONObject(i) ?: continue
            if (piece.optString("type") != "buttons") continue
            val items = piece.optJSONArray("items") ?: continue
            for (j in 0 until items.length()) {
                val id = items.optJSONObject(j)?.optString("id") ?: continue
                if (id.isNotEmpty()) ids.add(id)
            }
        }
        return ids
    }
}
