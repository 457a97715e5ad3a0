/*
 * Checks WorkflowDefinition.validate on trigger shapes and flow-level only_if conditions. Every
 * flow has the same single notify step, so scopes and summaries differ only by trigger and
 * condition. The helpers return the whole report, its required_scopes list, or the ApiError
 * message.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class WorkflowDefinitionTest {
    /**
     * onlyIf is a raw JSON fragment appended after steps when given, so it must be valid JSON
     * itself.
     */
    private fun flow(trigger: String, onlyIf: String? = null) = JSONObject("""{"name": "Lights", "trigger": $trigger,
        "steps": [{"type": "notify", "title": "Lights"}]${onlyIf?.let { ", \"only_if\": $it" } ?: ""}}""")

    private fun validate(trigger: String, onlyIf: String? = null) = WorkflowDefinition.validate(flow(trigger, onlyIf), {}, {})

    private fun scopes(trigger: String, onlyIf: String? = null) = validate(trigger, onlyIf).getJSONArray("required_scopes").toList()

    private fun refusal(trigger: String, onlyIf: String? = null): String? =
        assertThrows(ApiError::class.java) { validate(trigger, onlyIf) }.message

    @Test
    fun `each trigger takes its own fields and owes its own scopes`() {
        // interactions appears after the trigger's scopes in every list here, where the single
        // notify step is the only step. A sun trigger owes location even without coordinates.
        assertEquals(listOf("workflows", "location", "interactions"), scopes("""{"type": "sun", "on": "sunset", "offset_min": -30}"""))
        // An offset of -30 is worded as 30 minutes before, and the given coordinates leave the
        // summary unchanged.
        assertEquals("30 minutes before sunset: notify \"Lights\".",
            validate("""{"type": "sun", "on": "sunset", "offset_min": -30, "latitude": 52.2, "longitude": 21.0}""").getString("summary"))
        // An applet.event trigger with notification transport owes both events.read and
        // notifications.read.
        assertEquals(listOf("workflows", "events.read", "notifications.read", "interactions"), scopes("""{"type": "applet.event",
            "applet_id": "door", "source_id": "front", "transport": "notification", "package": "com.example.door"}"""))
        assertEquals(listOf("workflows", "microphone.clip", "events.read", "interactions"), scopes("""{"type": "wake_word", "phrase": "Lights on"}"""))
        // for_s of 300 is worded as 5 minutes, with the power-cut note.
        assertEquals("When the phone has been off charge for 5 minutes (a power cut): notify \"Lights\".",
            validate("""{"type": "power", "on": "unplugged", "for_s": 300}""").getString("summary"))
        // A battery trigger takes on only as low or okay, so charging is refused.
        assertEquals("trigger.on must be low, okay", refusal("""{"type": "battery", "on": "charging"}"""))
        // A latitude of 95 is out of range.
        assertEquals("Invalid geofence coordinates", refusal("""{"type": "geofence", "latitude": 95, "longitude": 10}"""))
        // Five words is one more than a wake phrase allows.
        assertEquals("trigger.phrase must be a valid wake phrase", refusal("""{"type": "wake_word", "phrase": "a b c d e"}"""))
        // rule is refused unless on is rule.
        assertEquals("trigger.rule goes with on: rule", refusal("""{"type": "watch", "watch": "door", "rule": "r1"}"""))
        // One coordinate alone is refused; both or neither is required.
        assertEquals("Give both latitude and longitude, or neither (the phone then saves a rough position once)",
            refusal("""{"type": "sun", "on": "sunrise", "latitude": 52.2}"""))
        // Mode names are lowercase, so Away is refused.
        assertEquals("trigger.from must be a mode, like \"away\" (home, away, night, vacation or one the owner added)",
            refusal("""{"type": "mode", "from": "Away"}"""))
        assertEquals("Choose webhook or notification", refusal("""{"type": "applet.event", "applet_id": "door",
            "source_id": "front", "transport": "email"}"""))
        // Keys under with must be short lowercase names, so Room is refused.
        assertEquals("trigger.with.Room must be a short name (lowercase letters, digits or _)",
            refusal("""{"type": "called", "with": {"Room": "The room"}}"""))
    }

    @Test
    fun `only_if conditions are checked and add what they need`() {
        // A zone test adds location to the scopes even though the trigger is a button.
        assertEquals(listOf("workflows", "location", "interactions"),
            scopes("""{"type": "button"}""", """{"zone": {"latitude": 52.2, "longitude": 21.0}, "is": true}"""))
        // An overnight window from 22:00 to 07:00 with sat and sun reads as on weekends, and any
        // joins its tests with or.
        assertEquals("When the button is pressed: notify \"Lights\", only between 22:00 and 07:00 on weekends or when the mode is away.",
            validate("""{"type": "button"}""", """{"any": [{"time": {"between": ["22:00", "07:00"], "days": ["sat", "sun"]}},
                {"mode": true, "is": "away"}]}""").getString("summary"))
        assertEquals("When the button is pressed: notify \"Lights\", only when the battery is at least 20%.",
            validate("""{"type": "button"}""", """{"phone": "battery", "at_least": 20}""").getString("summary"))
        // A flow-level test can't name a step, since it runs before any step.
        assertEquals("flow.only_if: a flow-level only_if runs before any step, so it can't read a step's result",
            refusal("""{"type": "button"}""", """{"step": "snap.seen", "is": true}"""))
        assertEquals("flow.only_if.time.between: the two times must differ",
            refusal("""{"type": "button"}""", """{"time": {"between": ["08:00", "08:00"]}}"""))
        // all needs 2 to 8 tests, so one test is refused.
        assertEquals("flow: only_if.all takes 2-8 tests", refusal("""{"type": "button"}""", """{"all": [{"mode": true, "is": "away"}]}"""))
        // An all inside any is refused at its index; groups go one level deep.
        assertEquals("flow: only_if.any[1]: all and any don't nest (one level only)", refusal("""{"type": "button"}""",
            """{"any": [{"mode": true, "is": "away"}, {"all": []}]}"""))
        // A battery test needs exactly one of at_least or below; is isn't accepted.
        assertEquals("flow.only_if needs exactly one test: at_least, below",
            refusal("""{"type": "button"}""", """{"phone": "battery", "is": 50}"""))
        // A count test takes since or hours, not both.
        assertEquals("flow.only_if.count: give since or hours, not both",
            refusal("""{"type": "button"}""", """{"count": {"table": "log", "since": "today", "hours": 2}, "at_least": 3}"""))
    }
}
