/*
 * Tests how AppletPackage and the card and privacy checks treat a sample lamp applet and a pet
 * monitor: parsing, filling blanks from config and defaults, compiling a plan, working out grants,
 * and refusing faulty packages with set messages. Most tests start from the lamp JSON, change one
 * part through the lamp builder, and use refusal to assert that check throws AppletPackage.Bad and
 * to read its message. Because each build parses a fresh copy, one case's change never reaches the
 * next.
 */
package cc.sylatro.app.applets

import cc.sylatro.app.api.ApiError
import cc.sylatro.app.dog.DogAudio
import cc.sylatro.app.dog.DogJev
import cc.sylatro.app.interact.CardPieces
import cc.sylatro.app.watch.WatchRules
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class AppletPackageTest {
    /**
     * A raw string: ${'$'} puts a literal $ where a Kotlin template would otherwise begin, so the
     * package holds {"$input": ...} references. Room is the only required blank, the watch's
     * context and the flow's notify title come from blanks, and the second card button records
     * into the log table.
     */
    private val lamp = """{"format": "sylatro-template/1", "id": "lamp-room", "version": "1.2.0", "kind": "applet",
        "name": "Lamp room", "summary": "Keeps the room lit.",
        "runtime": {"adapter": "android.package.v1", "supports_dynamic_execution": false},
        "config_schema": {"type": "object", "additionalProperties": false, "required": ["room"], "properties": {
            "room": {"type": "string", "maxLength": 40}, "title": {"type": "string"},
            "minutes": {"type": "integer", "minimum": 1, "maximum": 60}}},
        "defaults": {"room": "hall", "title": "Lamp", "minutes": 5},
        "permissions": {"automatic_grants": false, "required": ["watches", "location", "sensors", "workflows"],
            "optional": ["interactions", "camera"]},
        "processing": {
            "watches": [{"id": "dark", "request": {"question": "Is it dark?", "data": ["location", "light"], "context": {"${'$'}input": "room"}}}],
            "flows": [{"id": "lit", "name": "Lit", "trigger": {"type": "button"},
                "steps": [{"type": "notify", "title": {"${'$'}input": "title"}}]}],
            "tables": [{"id": "log", "columns": {"room": {"type": "text"}}}]},
        "ui": {"card": {"title": "Lamp", "pieces": [{"type": "buttons", "items": [
            {"label": "Light", "do": {"path": "/v1/flashlight", "body": {"on": true}}},
            {"label": "Note", "do": {"record": "log", "row": {"room": {"${'$'}input": "room"}}}}]}]}}}"""

    @Test
    fun `installing fills the blanks, compiles the plan and works out its grants`() {
        val applet = AppletPackage.parse(lamp)
        // As the assertion shows, the first object's title beats the second's "ignored", the
        // second supplies room over the default hall, and minutes falls back to the default 5.
        val config = AppletPackage.fill(applet, JSONObject().put("title", "Lamp on"),
            JSONObject().put("title", "ignored").put("room", "kitchen"))
        assertEquals(mapOf("room" to "kitchen", "title" to "Lamp on", "minutes" to 5), config.toMap())
        val plan = AppletPackage.compile(applet, config)
        // The watch's {"$input": "room"} context has been replaced by the filled value.
        assertEquals("kitchen", plan.watches.single().second.getString("context"))
        assertEquals("lit" to "Lamp on", plan.flows.single().let { (id, body) ->
            id to body.getJSONArray("steps").getJSONObject(0).getString("title") })
        // The flow's id moves into the pair's first half and isn't left in its body.
        assertNull(plan.flows.single().second.opt("id"))
        assertEquals("kitchen", plan.card!!.piecesFilled!!.getJSONArray("pieces").getJSONObject(0)
            .getJSONArray("items").getJSONObject(1).getJSONObject("do").getJSONObject("row").getString("room"))
        // Only the flashlight button counts as an endpoint call; the record button doesn't appear
        // here.
        assertEquals(listOf("POST /v1/flashlight"), plan.card!!.calls)
        // The second function turns the flashlight call into a flashlight grant and the third adds
        // workflows, so both show up in the derived set below.
        val derived = AppletPackage.derived(plan, WatchRules::grantsFor,
            { call -> if (call == "POST /v1/flashlight") "flashlight" else null }, { listOf("workflows") })
        assertEquals(setOf("watches", "location", "sensors", "interactions", "flashlight", "workflows"), derived)
        // grantsFor keeps only derived grants the package declares: flashlight is dropped because
        // it is undeclared, and camera is dropped because, although optional, nothing derives it.
        assertEquals(setOf("watches", "location", "sensors", "workflows", "interactions"), applet.grantsFor(derived))
        // flashlight is the one derived grant that is neither required nor optional.
        assertEquals(setOf("flashlight"), AppletPackage.undeclared(applet, derived))
    }

    @Test
    fun `fill refuses unknown blanks and values that don't fit the schema`() {
        val applet = AppletPackage.parse(lamp)
        // The messages follow a JSON path style: $.minutes for a value above its maximum of 60,
        // and $.room for a number where a string belongs.
        assertEquals("colour isn't a blank in Lamp room.", assertThrows(AppletPackage.Bad::class.java) {
            AppletPackage.fill(applet, JSONObject().put("colour", "red")) }.message)
        assertEquals("Blank \$.minutes: at most 60", assertThrows(AppletPackage.Bad::class.java) {
            AppletPackage.fill(applet, null, JSONObject().put("minutes", 90)) }.message)
        assertEquals("Blank \$.room: should be string", assertThrows(AppletPackage.Bad::class.java) {
            AppletPackage.fill(applet, JSONObject().put("room", 3)) }.message)
    }

    /**
     * Builds one criterion sentence for each label, keyed by the label.
     */
    private fun criteria(labels: List<String>) = JSONObject().apply { labels.forEach { put(it, "When the pet is $it.") } }

    private fun choice(labels: List<String>) =
        JSONObject().put("type", "choice").put("instructions", "Pick one.").put("criteria", criteria(labels))

    /**
     * A minimal package with no blanks that requires camera, with the given classifier placed
     * under processing.
     */
    private fun petMonitor(classifier: JSONObject) = JSONObject("""{"format": "sylatro-template/1",
        "id": "pet-monitor", "version": "1.0.0", "kind": "applet", "name": "Pet monitor", "summary": "Watches the dog.",
        "runtime": {"adapter": "android.dog.v1", "supports_dynamic_execution": false},
        "config_schema": {"type": "object", "properties": {}, "required": [], "additionalProperties": false},
        "defaults": {}, "permissions": {"automatic_grants": false, "required": ["camera"]}}""")
        .put("processing", JSONObject().put("classifier", classifier))

    /**
     * sound sits beside questions, not inside it; the test below refuses a missing sound label
     * with a message naming processing.classifier.sound.
     */
    private fun classifier() = JSONObject().put("note", "Counts what the dog does.")
        .put("questions", JSONObject()
            .put("dog_present", JSONObject().put("type", "noul").put("instructions", "Is a dog visible?"))
            .put("activity", choice(DogJev.ACTIVITIES))
            .put("mood", choice(DogJev.MOODS))
            .put("pet_box", JSONObject().put("type", "box").put("instructions", "Box the dog.")))
        .put("sound", choice(DogAudio.SOUNDS))

    @Test
    fun `a pet monitor needs a classifier criterion for every label`() {
        val plan = AppletPackage.check(petMonitor(classifier())).let { AppletPackage.compile(it, AppletPackage.fill(it, null)) }
        // Every function passed in yields nothing, so the camera grant comes from derived itself.
        assertEquals(setOf("camera"), AppletPackage.derived(plan, { _, _ -> emptySet() }, { null }, { emptySet() }))
        // Dropping a single label's criterion is enough for check to refuse the package.
        val noEating = classifier().apply { getJSONObject("questions").getJSONObject("activity").getJSONObject("criteria").remove("eating") }
        assertThrows(AppletPackage.Bad::class.java) { AppletPackage.check(petMonitor(noEating)) }
        val noHowling = classifier().apply { getJSONObject("sound").getJSONObject("criteria").remove("howling") }
        assertEquals("Invalid processing.classifier.sound question or criteria.",
            assertThrows(AppletPackage.Bad::class.java) { AppletPackage.check(petMonitor(noHowling)) }.message)
    }

    /**
     * Parses lamp again on each call and applies change to that copy.
     */
    private fun lamp(change: JSONObject.() -> Unit) = JSONObject(lamp).apply(change)

    /**
     * Shorthands into the parsed package: processing, its first flow (lit), and the card's button
     * items.
     */
    private val JSONObject.processing get() = getJSONObject("processing")
    private val JSONObject.lit get() = processing.getJSONArray("flows").getJSONObject(0)
    private val JSONObject.buttons get() = getJSONObject("ui").getJSONObject("card").getJSONArray("pieces")
        .getJSONObject(0).getJSONArray("items")

    private fun refusal(definition: JSONObject): String? =
        assertThrows(AppletPackage.Bad::class.java) { AppletPackage.check(definition) }.message

    @Test
    fun `check refuses a package by the part at fault`() {
        // Each assertion breaks one part of an otherwise valid package and expects the message
        // naming that part.
        assertEquals("run_mode conflicts with the package triggers.", refusal(lamp { put("run_mode", "passive") }))
        // A month cap of 3 below a day cap of 5.
        assertEquals("budget.month_usd can't be less than budget.day_usd.",
            refusal(lamp { put("budget", JSONObject().put("day_usd", 5).put("month_usd", 3)) }))
        assertEquals("processing.watches[0].action names fast, but the package has no actions.",
            refusal(lamp { processing.getJSONArray("watches").getJSONObject(0).put("action", "fast") }))
        // every is 60 while min is 120, so min ≤ every fails.
        assertEquals("actions.fast: min ≤ every ≤ max (seconds).",
            refusal(lamp { put("actions", JSONObject().put("fast", JSONObject().put("every", 60).put("min", 120))) }))
        // at is one of the built-in columns id, at and by that every row already has.
        assertEquals("Table log: at can't be a column id; every row already has id, at, by.",
            refusal(lamp { processing.getJSONArray("tables").getJSONObject(0).getJSONObject("columns").put("at", JSONObject().put("type", "time")) }))
        assertEquals("processing.watches[0].request.context: {\"\$input\":\"…\"} must be alone and name a blank in config_schema.",
            refusal(lamp { processing.getJSONArray("watches").getJSONObject(0).getJSONObject("request").put("context", JSONObject().put("\$input", "colour")) }))
        // The appended step is steps[1] after the notify step, and its path is reported under
        // processing.workflow.
        assertEquals("processing.workflow.steps[1] (record): table notes isn't in processing.tables.",
            refusal(lamp { lit.getJSONArray("steps").put(JSONObject().put("type", "record").put("table", "notes").put("row", JSONObject())) }))
        assertEquals("processing.watches[0].request.rules[0].do.flow: flow tick has a interval trigger; only a called or button flow can be started by a rule or schedule.",
            refusal(lamp {
                // The tick flow has an interval trigger, which a rule may not start.
                processing.getJSONArray("flows").put(JSONObject("""{"id": "tick", "trigger": {"type": "interval"}, "steps": []}"""))
                processing.getJSONArray("watches").getJSONObject(0).getJSONObject("request")
                    .put("rules", JSONArray().put(JSONObject("""{"do": {"flow": {"${'$'}flow": "tick"}}}""")))
            }))
        // The https url passes FlowSteps' service check, so the refusal comes from the data policy
        // instead.
        assertEquals("A signed vision service requires data_policy.device_only.remote_models=true and a permissions.remote disclosure describing the transfer.",
            refusal(lamp { lit.getJSONArray("steps").put(JSONObject().put("type", "service").put("url", "https://example.com/in")) }))
        // An http url fails sooner and throws ApiError, not Bad, with the step. path that
        // FlowSteps.hostStep uses.
        assertEquals("step.url must be a public https address", assertThrows(ApiError::class.java) {
            AppletPackage.check(lamp { lit.getJSONArray("steps").put(JSONObject().put("type", "service").put("url", "http://example.com/in")) })
        }.message)
        // After ui, watches and flows are removed, only tables remain, and those don't count as a
        // part.
        assertEquals("An applet needs at least one part: a watch, a schedule, a workflow or a card.",
            refusal(lamp { remove("ui"); processing.remove("watches"); processing.remove("flows") }))
    }

    @Test
    fun `a pieces card is checked against the applet's flows, tables and sources`() {
        assertEquals("ui.card: pieces[0] (buttons).items[1].do.row: colour isn't a column of log (room).",
            refusal(lamp { buttons.getJSONObject(1).getJSONObject("do").getJSONObject("row").put("colour", "red") }))
        // Making lit a called flow leaves the run_workflow button without the button trigger it
        // needs.
        assertEquals("ui.card: pieces[0] (buttons).items[0]: run_workflow needs the applet's workflow to have a button trigger.",
            refusal(lamp {
                lit.put("trigger", JSONObject().put("type", "called"))
                buttons.put(0, JSONObject("""{"label": "Run", "do": {"run_workflow": true}}"""))
            }))
        assertEquals("ui.card: pieces[0] (buttons).items[0].do.step: table notes isn't in processing.tables (log).",
            refusal(lamp { buttons.put(0, JSONObject("""{"label": "Send", "do": {"step": {"type": "share", "table": "notes", "as": "csv"}}}""")) }))
        // A second piece is appended, so the table piece is pieces[1], and its totals name the
        // text column room.
        assertEquals("ui.card: pieces[1] (table).totals: room is a text column; totals add up number or integer columns only.",
            refusal(lamp {
                getJSONObject("ui").getJSONObject("card").put("sources", JSONObject("""{"log": {"table": "log"}}"""))
                    .getJSONArray("pieces").put(JSONObject("""{"type": "table", "rows": {"${'$'}source": "log"},
                        "columns": [{"key": "room", "label": "Room"}], "totals": ["room"]}"""))
            }))
        // The card declares no sources at all, so the list in the message is empty.
        assertEquals("ui.card: pieces[1] (status).text: weather.temp names no source weather (sources: ).",
            refusal(lamp { getJSONObject("ui").getJSONObject("card").getJSONArray("pieces")
                .put(JSONObject("""{"type": "status", "text": {"${'$'}source": "weather.temp"}}""")) }))
        assertEquals("ui.portal.actions needs ui.portal.tables (the portal they act on).",
            refusal(lamp { getJSONObject("ui").put("portal", JSONObject("""{"actions": []}""")) }))
        val running = lamp { buttons.put(JSONObject("""{"label": "Run", "do": {"run_workflow": true}}""")) }
        // CardPieces.check, using the scope AppletPackage.cardScope builds, reports the tables the
        // card records into and whether it runs the workflow.
        val used = CardPieces.check(running.getJSONObject("ui").getJSONObject("card"), AppletPackage.cardScope(running, running.processing))
        assertEquals(setOf("log") to true, used.records to used.runsWorkflow)
        // check doesn't refuse this share step; its bad column comes to light only at compile, as
        // CardPieces.Bad.
        val sharing = AppletPackage.parse(lamp { lit.getJSONArray("steps").put(JSONObject("""{"type": "share", "table": "log", "as": "csv", "columns": ["colour"]}""")) }.toString())
        // The columns listed, room and at, include the built-in at column.
        assertEquals("flow lit steps[1] (share).columns[0]: log has no column colour (room, at).", assertThrows(CardPieces.Bad::class.java) {
            AppletPackage.compile(sharing, AppletPackage.fill(sharing, null)) }.message)
    }

    @Test
    fun `a camera applet must declare where its kept photos go`() {
        val photo = JSONObject("""{"type": "photo", "id": "snap", "keep": true}""")
        val keep = JSONObject("""{"type": "record", "table": "log", "row": {"room": {"${'$'}step": "snap.uri"}}}""")
        // A photo-only flow passes check, yet CameraPrivacy.problems on the compiled plan still
        // asks for a privacy.camera block.
        val undeclared = AppletPackage.check(lamp { lit.put("steps", JSONArray().put(photo)) })
        assertEquals(listOf("The applet uses a camera, so it needs privacy.camera {purpose, keep_when, retention_days, never_kept}."),
            CameraPrivacy.problems(AppletPackage.compile(undeclared, AppletPackage.fill(undeclared, null)), null))
        // Builds a package whose flow keeps a photo and records its snap.uri into log, with a
        // privacy.camera block made from the given keep_when and retention_days.
        fun private(keepWhen: String, days: Number) = lamp {
            lit.put("steps", JSONArray().put(photo).put(keep))
            put("privacy", JSONObject("""{"camera": {"purpose": "Lamp checks", "keep_when": $keepWhen,
                "retention_days": $days, "never_kept": "Live views."}}"""))
        }
        // keep_when is empty while the kept photo is written to log.
        assertEquals("A kept photo is written to table log, which isn't in privacy.camera.keep_when.", refusal(private("[]", 30)))
        // 120 days is outside the allowed range of 1-90.
        assertEquals("privacy.camera.retention_days must be 1-90.", refusal(private("""[{"table": "log"}]""", 120)))
        // retention_days given as 30.0 is accepted, so the check reads it as a number in range and
        // not only as an integer.
        assertEquals("lamp-room", AppletPackage.check(private("""[{"table": "log"}]""", 30.0)).id)
    }
}
