package cc.sylatro.app.watch

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class WatchRulesTest {
    private val calls = mutableListOf<String>()
    private val flows = mutableListOf<String>()

    private fun parse(request: String) = WatchRules.parse(JSONObject(request),
        { flow, at -> flows += "$flow at $at" },
        { call, at -> calls += "${call.getString("method")} ${call.getString("path")} at $at" })

    private fun refusal(request: String): String? =
        assertThrows(WatchRules.Bad::class.java) { parse(request) }.message

    private fun tallyWith(action: String) = """{"question": "Is the bowl empty?", "tally": {},
        "rules": [{"when": {"at_least": 1, "of": "match", "within_s": 120}, "do": $action}]}"""

    @Test
    fun `an inline notify step in a tally rule reaches the route check as its endpoint call`() {
        val spec = parse(tallyWith("""{"step": {"type": "notify", "title": "Bowl empty"}}"""))
        assertEquals(listOf("POST /v1/interactions at rules[0].do.step"), calls)
        assertEquals("notify", spec.tally!!.rules.single().step!!.getString("type"))
        assertEquals("rules[0].do.step must be a step that runs on its own: photo, notify",
            refusal(tallyWith("""{"step": {"type": "record", "table": "log", "row": {}}}""")))
        assertEquals("rules[0].do.step.title is required", refusal(tallyWith("""{"step": {"type": "notify"}}""")))
    }
}
