/*
 * Checks WorkflowDefinition.validate, which takes a flow's JSON and two callbacks. It either
 * returns a report (required scopes, warnings, limits and a plain-English summary) or throws
 * ApiError with a message naming the field at fault. Step fixtures are JSON strings joined into a
 * flow by the flow helper. Later steps refer to earlier ones through {"$step": "<id>"} values or
 * "<id>.<path>" strings, and a reference that points forward or at an unknown id is refused.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class FlowStepsTest {
    /**
     * The trigger and steps are spliced in as raw text, so each must already be valid JSON; the
     * steps are joined with commas into the array.
     */
    private fun flow(trigger: String, vararg steps: String) =
        JSONObject("""{"name": "Bowl", "trigger": $trigger, "steps": [${steps.joinToString()}]}""")

    /**
     * Both callbacks are no-ops here; only the thrown message is returned.
     */
    private fun refusal(definition: JSONObject): String? =
        assertThrows(ApiError::class.java) { WorkflowDefinition.validate(definition, {}, {}) }.message

    private val button = """{"type": "button"}"""
    private val photo = """{"type": "photo", "id": "snap", "keep": true}"""
    /**
     * ${'$'} puts a literal dollar sign in the raw string, since $step would otherwise be read as
     * a string template.
     */
    private val ask = """{"type": "ask_model", "model": "jev", "question": "Is the bowl empty?", "photo": {"${'$'}step": "snap"}}"""
    private val record = """{"type": "record", "table": "log", "row": {"shot": {"${'$'}step": "snap.uri"}}}"""

    @Test
    fun `a button flow that photographs, asks and records is valid and summed up`() {
        val report = WorkflowDefinition.validate(flow(button, photo, ask, record), {}, {})
        // workflows comes first, then one scope for each step type that needs one, in step order.
        assertEquals(listOf("workflows", "camera", "models"), report.getJSONArray("required_scopes").toList())
        // No cost cap is set in the flow, and the first warning is paid_without_cap.
        assertEquals("paid_without_cap", report.getJSONArray("warnings").getJSONObject(0).getString("code"))
        // The run limit comes out at 85 seconds for these three steps, against 60 for a lone photo
        // step further down.
        assertEquals(85, report.getJSONObject("limits").getInt("max_run_seconds"))
        assertEquals("When the button is pressed: take a photo, then ask jev: \"Is the bowl empty?\", " +
            "then add a row to \"log\".", report.getString("summary"))
    }

    @Test
    fun `steps reference only earlier steps and pay for at most four`() {
        // ask_model is at steps[0], before the photo it refers to, so the reference points forward
        // and is refused.
        assertEquals("steps[0].photo must be {\"\$step\": \"<id of an earlier step>\"}", refusal(flow(button, ask, photo)))
        // The photo step's id is other, so snap.uri names no earlier step.
        assertEquals("steps[1].row.shot: {\"\$step\": \"snap.uri\"} must name an earlier step's id",
            refusal(flow(button, """{"type": "photo", "id": "other"}""", record)))
        // steps[5] is the fifth ask_model after the photo, so the fifth paid step is the first one
        // refused.
        assertEquals("steps[5]: a flow has at most 4 paid steps (ask_model, appraise, kitchen)",
            refusal(flow(button, photo, ask, ask, ask, ask, ask)))
    }

    @Test
    fun `a called flow's only_if may test only the values its trigger declares`() {
        val called = """{"type": "called", "with": {"room": "The room the caller checks"}}"""
        val notify = """{"type": "notify", "title": "Bowl empty", "to": ["owner"]}"""
        val passes = flow(called, notify).put("only_if", JSONObject("""{"trigger": "room", "is": "kitchen"}"""))
        // The first callback receives the notify step's to array; collecting it shows it is called
        // once, with owner.
        val destinations = mutableListOf<JSONArray?>()
        val report = WorkflowDefinition.validate(passes, { destinations += it }, {})
        assertEquals(listOf("owner"), destinations.single()!!.toList())
        assertEquals("When another flow or rule starts it: notify \"Bowl empty\", only when room is kitchen.",
            report.getString("summary"))
        val undeclared = flow(called, notify).put("only_if", JSONObject("""{"trigger": "floor.level", "is": 2}"""))
        // floor.level starts with floor, which the called trigger's with doesn't declare; only
        // room is declared.
        assertEquals("flow.only_if.trigger must start with a value the trigger declares in with (room)", refusal(undeclared))
        // A step-level test inside steps[0] has no earlier step to name.
        val stepTest = """{"type": "notify", "title": "x", "only_if": {"step": "snap.seen", "is": true}}"""
        assertEquals("steps[0].only_if.step must start with an earlier step's id, like \"<id>.<path>\"",
            refusal(flow(button, stepTest)))
    }

    @Test
    fun `the envelope and each type's fields are checked`() {
        val retried = """{"type": "photo", "camera": "lan:door", "retries": 2}"""
        val report = WorkflowDefinition.validate(flow(button, retried), {}, {})
        // A camera of lan:door needs lan_camera in place of camera.
        assertEquals(listOf("workflows", "lan_camera"), report.getJSONArray("required_scopes").toList())
        assertEquals(60, report.getJSONObject("limits").getInt("max_run_seconds"))
        assertEquals("steps[0].retries must be a whole number from 0 to 3",
            refusal(flow(button, """{"type": "photo", "retries": 4}""")))
        // The second photo reuses the id snap and is refused at its own index.
        assertEquals("steps[1].id snap is used twice", refusal(flow(button, photo, photo)))
        assertEquals("steps[0].size isn't a field of photo (camera, keep)",
            refusal(flow(button, """{"type": "photo", "size": 3}""")))
        assertEquals("steps[0].table is required", refusal(flow(button, """{"type": "lookup"}""")))
        assertEquals("steps[0].where must be {\"column\": \"<column>\", \"is\": <value>}",
            refusal(flow(button, """{"type": "lookup", "table": "rides", "where": {"note": "ride"}}""")))
        assertEquals("steps[0].url must be a public https address",
            refusal(flow(button, """{"type": "service", "url": "http://example.com/hook"}""")))
        assertEquals("steps[0]: as must be pdf or csv.", refusal(flow(button, """{"type": "share", "table": "log"}""")))
        // A flow with no steps is refused; the allowed count is 1 to 32.
        assertEquals("steps must hold 1-32 steps", refusal(flow(button)))
    }
}
