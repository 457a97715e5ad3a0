/*
 * Checks WatchRules.parse, which compiles a watch request into a spec of data sources, questions,
 * model, timing, tally rules and people options, or throws Bad naming the field at fault. The
 * first callback gets each flow reference and the second each endpoint call, both with the JSON
 * location where they were found. The lists record those calls, so tests check both the spec and
 * what was passed on.
 */
package cc.sylatro.app.watch

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WatchRulesTest {
    /**
     * Each entry records the call's method and path with the location it came from.
     */
    private val calls = mutableListOf<String>()
    private val flows = mutableListOf<String>()

    private fun parse(request: String) = WatchRules.parse(JSONObject(request),
        { flow, at -> flows += "$flow at $at" },
        { call, at -> calls += "${call.getString("method")} ${call.getString("path")} at $at" })

    private fun refusal(request: String): String? =
        assertThrows(WatchRules.Bad::class.java) { parse(request) }.message

    /**
     * The tally rule fires on at least 1 match within 120 seconds, and the action is spliced in as
     * raw JSON.
     */
    private fun tallyWith(action: String) = """{"question": "Is the bowl empty?", "tally": {},
        "rules": [{"when": {"at_least": 1, "of": "match", "within_s": 120}, "do": $action}]}"""

    @Test
    fun `an inline notify step in a tally rule reaches the route check as its endpoint call`() {
        val spec = parse(tallyWith("""{"step": {"type": "notify", "title": "Bowl empty"}}"""))
        // The inline notify step is checked as POST /v1/interactions, with rules[0].do.step as its
        // location.
        assertEquals(listOf("POST /v1/interactions at rules[0].do.step"), calls)
        assertEquals("notify", spec.tally!!.rules.single().step!!.getString("type"))
        assertEquals("rules[0].do.step must be a step that runs on its own: photo, notify",
            refusal(tallyWith("""{"step": {"type": "record", "table": "log", "row": {}}}""")))
        // A notify step without a title is refused, with the path to the missing field.
        assertEquals("rules[0].do.step.title is required", refusal(tallyWith("""{"step": {"type": "notify"}}""")))
    }

    @Test
    fun `a plain question compiles to one match condition on the default readings`() {
        val spec = parse("""{"question": "Is the phone on a bicycle?"}""")
        assertEquals(listOf("location", "motion"), spec.data)
        // A plain question yields a single Condition on match.
        assertEquals(WatchRules.Condition("match", null, 0.0, 0.8, null), spec.conditions.single())
        assertEquals(listOf("jev", "Is the phone on a bicycle?"), listOf(spec.model, spec.label))
        // With nothing else set, the interval is 60, the window 5, the minimum readings 3 and the
        // cooldown 600.
        assertEquals(listOf(60, 5, 3, 600), listOf(spec.intervalS, spec.window, spec.minReadings, spec.cooldownS))
        assertEquals(false, spec.repeat)
        // location and motion readings need the location and sensors grants.
        assertEquals(setOf("location", "sensors"), WatchRules.grantsFor(spec.data, spec.camera))
    }

    @Test
    fun `a library situation fills in the questions, the tally and the alert rule`() {
        // Only the situation and interval are given; the library supplies the rest.
        val spec = parse("""{"situation": "pot_boiling_over", "interval_s": 30}""")
        assertEquals("pot_boiling_over", spec.situation)
        assertEquals(listOf("camera"), spec.data)
        assertEquals("Pot boiling over", spec.label)
        assertEquals(listOf("pot_boiling_over"), spec.questions.keySet().toList())
        // The tally tracks the situation's own question, with kind noul and a gap of 180.
        assertEquals(listOf("pot_boiling_over", "noul", 180), spec.tally!!.let { listOf(it.track, it.kind, it.gapS) })
        assertEquals(300, spec.tally!!.rules.single().cooldownS)
        // The library's alert rule is checked as POST /v1/interactions at rules[0].do.
        assertEquals(listOf("POST /v1/interactions at rules[0].do"), calls)
        // substringBefore(" Judge") cuts the library instructions down to their opening question.
        assertEquals("Is a dog visible?", "dog_licking_itself".let { parse("""{"situation": "$it"}""") }
            .questions.getJSONObject("subject_visible").getString("instructions").substringBefore(" Judge"))
        // A situation together with a question is refused.
        assertEquals("situation already sets the question and the tally, so leave question out (or send question without situation for your own).",
            refusal("""{"situation": "pot_boiling_over", "question": "Is it on?"}"""))
        assertTrue(refusal("""{"situation": "cat_out"}""")!!.startsWith("cat_out isn't a situation in the library"))
    }

    @Test
    fun `a tally counts choice labels and its rules start flows`() {
        val spec = parse("""{"data": ["camera"], "questions": {"activity": {"type": "choice", "instructions": "What is the dog doing?",
            "criteria": {"eating": "At the bowl.", "sleeping": "Lying still."}}}, "tally": {"track": "activity", "labels": ["eating"]},
            "rules": [{"when": {"none_for_s": 3600, "of": "eating"}, "do": {"flow": "feed", "with": {"bowl": "left"}}}]}""")
        val rule = spec.tally!!.rules.single()
        // The rule id defaults to rule1, and the cooldown takes the none_for_s value of 3600.
        assertEquals(WatchTally.When.NoneFor("eating", 3600, true), rule.`when`)
        assertEquals(listOf("rule1", "feed", 3600), listOf(rule.id, rule.flow, rule.cooldownS))
        // The flow reference is passed on with the location rules[0].do.flow.
        assertEquals(listOf("feed at rules[0].do.flow"), flows)
        // With a choice question on camera, the model comes out as clef and repeat as true.
        assertEquals(listOf("clef", true), listOf(spec.model, spec.repeat))
        // sleeping is a choice but isn't in the tally's labels, so a rule counting it is refused.
        assertEquals("rules[0].when.of sleeping isn't counted; counted: eating.", refusal("""{"data": ["camera"],
            "questions": {"activity": {"type": "choice", "instructions": "What?", "criteria": {"eating": "a", "sleeping": "b"}}},
            "tally": {"labels": ["eating"]}, "rules": [{"when": {"at_least": 2, "of": "sleeping", "within_s": 600}}]}"""))
        // rules without a tally are refused.
        assertEquals("rules work on a tally: add tally {track: <question id>} so the phone has something to count.",
            refusal("""{"question": "Is it?", "rules": []}"""))
    }

    @Test
    fun `a people watch looks on a free camera watch only`() {
        val spec = parse("""{"data": ["camera"], "model": "none", "camera": "Front", "people": {"burst": 2}}""")
        // Only burst is given; the other four option values are filled in.
        assertEquals(PeopleRules.Options(2, 800, 50, 20, 0.01), spec.people)
        // The camera name is lowercased, and the label defaults to Picture changes.
        assertEquals(listOf("front", "Picture changes", true), listOf(spec.camera, spec.label, spec.repeat))
        // people with a question, not model none, is refused.
        assertTrue(refusal("""{"data": ["camera"], "question": "Who?", "people": {}}""")!!.startsWith("people works on a model none camera watch"))
        assertEquals("people.burst must be a whole number from 1 to 5.",
            refusal("""{"data": ["camera"], "model": "none", "people": {"burst": 7}}"""))
    }

    @Test
    fun `refusals name the field at fault`() {
        // An unknown data source is refused with the full list of allowed ones.
        assertEquals("colour isn't something a watch can read. Choose from location, motion, steps, light, pressure, proximity, battery, device, camera, sound.",
            refusal("""{"question": "Is it red?", "data": ["colour"]}"""))
        assertTrue(refusal("""{"question": "Loud?", "data": ["sound", "motion"]}""")!!.startsWith("sound can't be combined"))
        // An interval of 10 is below the allowed 30 to 3600.
        assertEquals("interval_s must be a whole number from 30 to 3600.", refusal("""{"question": "Is it?", "interval_s": 10}"""))
        // callback_when names b, but the only question is a.
        assertEquals("callback_when[0].answer must name one of your questions.", refusal("""{"questions": {"a": {"type": "noul",
            "instructions": "Is it?"}}, "callback_when": [{"answer": "b", "min": 0.5}]}"""))
        // side is neither rear, front nor an enrolled lan:<id>.
        assertEquals("Choose rear or front, or an enrolled lan:<id>.", refusal("""{"question": "Is it?", "data": ["camera"], "camera": "side"}"""))
    }
}
