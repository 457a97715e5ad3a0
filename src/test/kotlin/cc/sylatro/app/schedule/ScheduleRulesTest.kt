/*
 * Checks ScheduleRules.parse, which turns an actions manifest into typed When and Do entries or
 * throws Invalid with messages that start with the action's index and id. The parse helper fixes
 * UTC, a current time of 0, SpeakerRules::urlAllowed as the URL check, and a route check that
 * records each method and path. It also fixes a flow check that accepts only tidy. JUnit makes a
 * new instance for each test, so routes starts empty in each one.
 */
package cc.sylatro.app.schedule

import cc.sylatro.app.capability.SpeakerRules
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScheduleRulesTest {
    private val routes = mutableListOf<String>()

    /**
     * A route check returning null accepts the call. The flow check's message for any other name
     * is what appears in the refusal for other.
     */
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
        // The inline notify step is checked as the endpoint call POST /v1/interactions.
        assertEquals(listOf("POST /v1/interactions"), routes)
        assertEquals("notify", (manifest.actions.single().action as ScheduleRules.Do.Step).step.getString("type"))
        // A record step can't run on its own, so it is refused; only photo and notify can.
        assertEquals("actions[0] (log): step must be a step that runs on its own: photo, notify",
            refusal("""[{"id": "log", "when": {"at": "2026-12-20T08:00:00Z"},
                "do": {"step": {"type": "record", "table": "log", "row": {}}}}]"""))
    }

    @Test
    fun `a manifest runs daily, after another action and into a flow`() {
        val manifest = parse("""[
            {"id": "wake", "when": {"daily": ["07:30", "06:45", "07:30"], "days": ["MON", "fri"]},
             "do": {"method": "post", "path": "flashlight", "body": {"on": true}}},
            {"id": "tidy-up", "when": {"after": "wake", "grace_minutes": 5}, "do": {"flow": "tidy", "with": {"room": "hall"}}},
            {"id": "fetch", "when": {"every_minutes": 60, "count": 3}, "do": {"download": "https://example.com/a.mp3"}}]""")
        val (wake, tidy, fetch) = manifest.actions
        val daily = wake.whenSpec as ScheduleRules.When.Daily
        // 07:30, 06:45 and 07:30 come back sorted with the repeat dropped: 06:45 and 07:30. The
        // days are matched without regard to case.
        assertEquals(listOf(LocalTime.of(6, 45), LocalTime.of(7, 30)), daily.times)
        assertEquals(setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), daily.days)
        // method post and path flashlight become POST /v1/flashlight, the only call sent for
        // checking.
        assertEquals(listOf("POST /v1/flashlight"), routes)
        // grace_minutes of 5 becomes 300000 ms.
        assertEquals(ScheduleRules.When.After("wake", 300_000L), tidy.whenSpec)
        assertEquals("tidy", (tidy.action as ScheduleRules.Do.Flow).ref)
        // every_minutes of 60 becomes 3600000 ms, and the first field is 0, the time passed to
        // parse.
        assertEquals(ScheduleRules.When.Every(0L, 3_600_000L, 3, null, 600_000L), fetch.whenSpec)
        // The download action's saveAs defaults to the action's id.
        assertEquals("fetch", fetch.saveAs)
    }

    @Test
    fun `loops, repeated ids, flows waited on and unsent sends are refused`() {
        val at = """{"at": "2026-12-20T08:00:00+01:00"}"""
        // a waits on b and b waits on a, so the loop is refused.
        assertEquals("a is part of an \"after\" loop.", refusal("""[{"id": "a", "when": {"after": "b"}, "do": {"send": "clip"},
            "send_to": {"url": "https://example.com/in"}}, {"id": "b", "when": {"after": "a"}, "do": {"delete": "clip"}}]"""))
        assertEquals("Two actions are called \"a\"; ids must be unique.",
            refusal("""[{"id": "a", "when": $at, "do": {"delete": "x"}}, {"id": "a", "when": $at, "do": {"delete": "y"}}]"""))
        // An action can't wait on one that starts a flow.
        assertTrue(refusal("""[{"id": "f", "when": $at, "do": {"flow": "tidy"}}, {"id": "n", "when": {"after": "f"},
            "do": {"delete": "x"}}]""")!!.startsWith("n can't run after \"f\": that action starts a flow"))
        assertEquals("actions[0] (s): send needs send_to.", refusal("""[{"id": "s", "when": $at, "do": {"send": "clip"}}]"""))
        assertEquals("actions[0] (f): No flow named other", refusal("""[{"id": "f", "when": $at, "do": {"flow": "other"}}]"""))
        assertEquals("actions[0] (d): download must be a public https:// address.",
            refusal("""[{"id": "d", "when": $at, "do": {"download": "http://example.com/a"}}]"""))
        // until at 07:00 is before start at 08:00.
        assertEquals("actions[0] (e): until is before start.", refusal("""[{"id": "e", "when": {"every_minutes": 5,
            "start": "2026-12-20T08:00:00Z", "until": "2026-12-20T07:00:00Z"}, "do": {"delete": "x"}}]"""))
    }
}
