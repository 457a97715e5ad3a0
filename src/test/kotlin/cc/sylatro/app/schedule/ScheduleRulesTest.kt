package cc.sylatro.app.schedule

import cc.sylatro.app.capability.SpeakerRules
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ScheduleRulesTest {
    private val routes = mutableListOf<String>()

    private fun parse(actions: String) = ScheduleRules.parse(
        JSONObject("""{"actions": $actions}"""), ZoneOffset.UTC, 0L, SpeakerRules::urlAllowed,
        { method, path -> routes += "$method $path"; null },
        { flow -> if (flow == "tidy") null else "No flow named $flow" })

    private fun refusal(actions: String): String? =
        assertThrows(ScheduleRules.Invalid::class.java) { parse(actions) }.message

    @Test
    fun `an inline notify step reaches the route check as its endpoint call`() {
        val manifest = parse("""[{"id": "tell", "when": {"at": "2026-12-20T08:00:00Z"},
            "do": {"step": {"type": "notify", "title": "Morning"}}}]""")
        assertEquals(listOf("POST /v1/interactions"), routes)
        assertEquals("notify", (manifest.actions.single().action as ScheduleRules.Do.Step).step.getString("type"))
        assertEquals("actions[0] (log): step must be a step that runs on its own: photo, notify",
            refusal("""[{"id": "log", "when": {"at": "2026-12-20T08:00:00Z"},
                "do": {"step": {"type": "record", "table": "log", "row": {}}}}]"""))
    }
}
