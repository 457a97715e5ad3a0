/*
 * Checks AppletPractices.assess and AppletPractices.check against small cards built in code.
 * assess returns a report whose results array holds one status per practice id, and check throws
 * AppletPackage.Bad when a declared exception can't stand. The card helper builds N table pieces
 * with sort off, plus a practices block holding the given exceptions. The status helper reads one
 * practice's status out of a report. When a second card is passed, the same table opt-outs come
 * out as legacy-debt, and an exception changed under an old id is refused.
 */
package cc.sylatro.app.applets

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class AppletPracticesTest {
    /**
     * The fixture exception targets piece 0 only. A card with two tables therefore leaves piece 1
     * without an exception.
     */
    private val exception = JSONObject("""{"id": "wide-table", "practice": "TABLE-001",
        "target": "/ui/card/pieces/0", "reason": "The rows are fixed.", "alternative": "Order rows by hand.",
        "acceptance": ["Rows keep their order."], "review_on": "2027-06-01"}""")

    /** A card whose table pieces turn sorting off, with the given exceptions declared. */
    private fun card(tables: Int, vararg exceptions: JSONObject) = JSONObject().put("ui", JSONObject()
        .put("practices", JSONObject("""{"contract": "sylatro-practices/1", "catalog": "1.0.0",
            "review": {"decision": "no-new-practice", "reason": "Covered.", "practice_ids": ["TABLE-001"]}}""")
            .put("exceptions", JSONArray(exceptions.toList())))
        .put("card", JSONObject().put("pieces", JSONArray(List(tables) { JSONObject().put("type", "table").put("sort", false) }))))

    /**
     * single throws unless exactly one result names the practice. A missing or duplicated entry
     * fails the test instead of one entry being picked.
     */
    private fun status(report: JSONObject, practice: String): String {
        val results = report.getJSONArray("results")
        return (0 until results.length()).map { results.getJSONObject(it) }
            .single { it.getString("practice") == practice }.getString("status")
    }

    @Test
    fun `table opt-outs are proposed exceptions, failures or legacy debt`() {
        assertEquals("proposed-exception", status(AppletPractices.assess(card(1, exception)), "TABLE-001"))
        assertEquals("structural-pass", status(AppletPractices.assess(card(1, exception)), "GOV-001"))
        // With two tables the exception covers only piece 0, so TABLE-001 fails and the whole
        // report turns invalid.
        val unexplained = AppletPractices.assess(card(2, exception))
        assertEquals("fail", status(unexplained, "TABLE-001"))
        assertFalse(unexplained.getBoolean("valid"))
        // The same two-table card, paired with a plain two-table card, reports the uncovered
        // opt-out as legacy-debt rather than fail.
        assertEquals("legacy-debt", status(AppletPractices.assess(card(2, exception), card(2)), "TABLE-001"))
    }

    @Test
    fun `exceptions must be waivable, well formed and unchanged under their id`() {
        // Reparsing the fixture's text gives a separate object, so put here leaves the shared
        // exception untouched for the other cases.
        val gov = JSONObject(exception.toString()).put("practice", "GOV-001")
        // An exception that names GOV-001 as its practice is refused outright.
        assertThrows(AppletPackage.Bad::class.java) { AppletPractices.check(card(1, gov)) }
        val missing = JSONObject(exception.toString()).put("target", "/ui/card/pieces/7")
        assertEquals("Exception target does not exist: /ui/card/pieces/7",
            assertThrows(AppletPackage.Bad::class.java) { AppletPractices.check(card(1, missing)) }.message)
        val moved = JSONObject(exception.toString()).put("reason", "Changed.")
        // The id stays wide-table but the reason changes; with the original card as second
        // argument, check refuses it.
        assertEquals("Changed exception wide-table needs a new id and review.",
            assertThrows(AppletPackage.Bad::class.java) { AppletPractices.check(card(1, moved), card(1, exception)) }.message)
    }
}
