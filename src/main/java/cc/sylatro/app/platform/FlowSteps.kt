/*
 * Checks the steps of a workflow and puts a whole flow into one sentence. check walks the steps in
 * order: each must be an object of a known type that carries only the envelope and its type's
 * fields, and whose references name only earlier steps, so no step waits on a later one. Along the
 * way it adds up what the steps need, where they notify, what they send off the phone, how many
 * are paid, how long they can run and which scopes they owe. A photo or notify step can also stand
 * alone in a schedule's or a rule's do: checkInline checks it as a flow's step, and inlineCall
 * turns it into its endpoint call. Every refusal is ApiError 422 invalid_workflow, and its message
 * names the place, like steps[2].table (step. for a step given alone).
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError
import cc.sylatro.app.applets.AppletExport
import cc.sylatro.app.capability.SpeakerRules
import cc.sylatro.app.listen.WakeRules
import cc.sylatro.app.power.PowerRules
import cc.sylatro.app.power.SunTimes
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The steps a workflow runs, checked, added up and put into words.
 */
object FlowSteps {

    /** What a flow's steps add up to. */
    class Compiled(
        /** What the steps' only_if conditions need at run time. */
        val needs: FlowConditions.Needs,
        /** Each notify step's `to`, null where it has none. */
        val destinations: List<JSONArray?>,
        /** Each service step, since it sends data off the phone. */
        val sends: List<JSONObject>,
        /** How many ask_model, appraise and kitchen steps. */
        val paidSteps: Int,
        /** The longest the steps can run, retries included. */
        val runSeconds: Int,
        /** The scopes the steps owe, in first-use order. */
        val scopes: Set<String>,
    )

    /**
     * A step type: the fields it takes besides the envelope, the ones it requires, the endpoint it
     * runs at when given alone, the scope it owes, whether it is paid and how long it may run.
     */
    private class Type(
        val fields: Set<String>,
        val required: List<String>,
        val endpoint: String? = null,
        val scope: String? = null,
        val paid: Boolean = false,
        val seconds: Int,
    )

    /** A linked map, so the choices listed in messages keep this order. */
    private val TYPES: Map<String, Type> = linkedMapOf(
        "photo" to Type(setOf("camera", "keep"), emptyList(), "POST /v1/camera/snapshot", "camera", seconds = 20),
        "notify" to Type(setOf("title", "text", "priority", "to"), listOf("title"), "POST /v1/interactions", "interactions", seconds = 5),
        "ask_model" to Type(setOf("question", "model", "photo"), listOf("question"), scope = "models", paid = true, seconds = 60),
        "appraise" to Type(setOf("photo", "question"), listOf("photo"), scope = "models", paid = true, seconds = 60),
        "kitchen" to Type(setOf("photo", "question"), listOf("photo"), scope = "models", paid = true, seconds = 60),
        "record" to Type(setOf("table", "row"), listOf("table", "row"), seconds = 5),
        "update" to Type(setOf("table", "set", "where"), listOf("table", "set"), seconds = 5),
        "lookup" to Type(setOf("table", "where", "column"), listOf("table"), seconds = 5),
        // A share step's fields and requirements are AppletExport's to judge.
        "share" to Type(AppletExport.FIELDS, emptyList(), seconds = 30),
        "service" to Type(setOf("url", "photo", "body"), listOf("url"), scope = "services", seconds = 60),
    )

    /** The keys every step may carry besides its type's fields. */
    private val ENVELOPE = setOf("type", "id", "only_if", "on_error", "retries")

    /** Step ids, value names, table and column ids: a lowercase letter, then up to 31 more. */
    private val ID = Regex("^[a-z][a-z0-9_]{0,31}$")
    private val LAN_CAMERA = Regex("^lan:[a-zA-Z0-9-]{1,60}$")
    const val MAX_PAID = 4

    private fun bad(message: String): Nothing = throw ApiError(422, "invalid_workflow", message)

    /** Checks a flow's steps in order and adds up what they need, send, cost and owe. */
    fun check(steps: JSONArray, declared: Set<String>): Compiled {
        if (steps.length() !in 1..32) bad("steps must hold 1-32 steps")
        val needs = FlowConditions.Needs()
        val destinations = mutableListOf<JSONArray?>()
        val sends = mutableListOf<JSONObject>()
        val scopes = linkedSetOf<String>()
        // The ids of the steps before the one being checked, so a reference can only look back.
        val earlier = mutableSetOf<String>()
        var paid = 0
        var seconds = 0
        for (i in 0 until steps.length()) {
            val at = "steps[$i]"
            val step = steps.opt(i) as? JSONObject
                ?: bad("$at must be a step object, like {\"type\": \"notify\", \"title\": \"Done\"}")
            needs.add(checkStep(step, at, earlier, declared))
            val name = step.getString("type")
            val type = TYPES.getValue(name)
            // The id joins the earlier ones only now, so a step can't name itself.
            (step.opt("id") as? String)?.let { if (!earlier.add(it)) bad("$at.id $it is used twice") }
            if (name == "notify") destinations += step.optJSONArray("to")
            if (name == "service") sends += step
            if (type.paid && ++paid > MAX_PAID) {
                bad("$at: a flow has at most $MAX_PAID paid steps (ask_model, appraise, kitchen)")
            }
            seconds += type.seconds * (1 + step.optInt("retries", 0))
            // A photo from a LAN camera owes lan_camera instead of camera.
            val scope = if (name == "photo" && step.optString("camera").startsWith("lan:")) "lan_camera" else type.scope
            scope?.let { scopes += it }
        }
        return Compiled(needs, destinations, sends, paid, seconds, scopes)
    }

    /**
     * A called trigger's `with`: 1-8 value names, each saying in 1-200 characters what the caller
     * passes. Returns the names; no `with` declares none.
     */
    fun withDeclared(with: Any?): Set<String> {
        if (with == null) return emptySet()
        val values = with as? JSONObject
        if (values == null || values.length() !in 1..8) {
            bad("trigger.with must be an object of 1-8 value names, each saying what the caller passes")
        }
        for (name in values.keys()) {
            if (!ID.matches(name)) bad("trigger.with.$name must be a short name (lowercase letters, digits or _)")
            val says = values.opt(name) as? String
            if (says == null || says.isBlank() || says.length > 200) {
                bad("trigger.with.$name must say in 1-200 characters what the caller passes")
            }
        }
        return values.keySet().toSet()
    }

    /** A flow's own only_if, which runs before any step and may test the declared values. */
    fun flowCondition(onlyIf: Any, declared: Set<String>): FlowConditions.Needs =
        condition(onlyIf, "flow", true, emptySet(), declared)

    /** A service step's checks: a public https url, and a body that is an object. */
    fun hostStep(step: JSONObject) = service(step, "step")

    /** Where a step type runs when given alone, as "METHOD /v1/path"; null when it can't. */
    fun inlineEndpoint(type: String): String? = TYPES[type]?.endpoint

    /** One step given alone, as a schedule's or a rule's do: a type that runs on its own. */
    fun checkInline(step: JSONObject?) {
        if (step == null || inlineEndpoint(step.optString("type")) == null) {
            bad("step must be a step that runs on its own: " +
                TYPES.filterValues { it.endpoint != null }.keys.joinToString())
        }
        checkStep(step, "step", emptySet(), emptySet())
    }

    /** Fills [call] with the endpoint call a step given alone makes: its method, path and body. */
    fun inlineCall(step: JSONObject, call: JSONObject): JSONObject {
        val endpoint = inlineEndpoint(step.optString("type"))
            ?: bad("step.type ${step.optString("type")} doesn't run on its own")
        // The body is every field of the step but its type.
        val body = JSONObject(step.toString()).apply { remove("type") }
        return call.put("method", endpoint.substringBefore(' '))
            .put("path", endpoint.substringAfter(' '))
            .put("body", body)
    }

    /**
     * Checks one step at [at]: its type and keys, the envelope, its type's fields and every
     * reference in it. Returns what its only_if needs.
     */
    private fun checkStep(
        step: JSONObject, at: String, earlier: Set<String>, declared: Set<String>,
    ): FlowConditions.Needs {
        val name = step.opt("type") as? String
        val type = TYPES[name] ?: bad("$at.type must be one of ${TYPES.keys.joinToString()}")
        if (name == "share") AppletExport.check(step, at, null, row = true) { bad(it) }
        else step.keys().asSequence().firstOrNull { it !in ENVELOPE && it !in type.fields }
            ?.let { bad("$at.$it isn't a field of $name (${type.fields.joinToString()})") }
        type.required.firstOrNull { !step.has(it) }?.let { bad("$at.$it is required") }
        step.opt("id")?.let {
            if (it !is String || !ID.matches(it)) bad("$at.id must be a short name (lowercase letters, digits or _)")
        }
        step.opt("on_error")?.let { if (it != "stop" && it != "continue") bad("$at.on_error must be stop or continue") }
        step.opt("retries")?.let { if (it !is Int || it !in 0..3) bad("$at.retries must be a whole number from 0 to 3") }
        when (name) {
            "photo" -> {
                step.opt("camera")?.let {
                    if (it != "rear" && it != "front" && !(it is String && LAN_CAMERA.matches(it))) {
                        bad("$at.camera must be rear, front or lan:<id>")
                    }
                }
                step.opt("keep")?.let { if (it !is Boolean) bad("$at.keep must be true or false") }
            }
            "notify" -> {
                text(step, "title", 120, at)
                step.opt("text")?.let { if (it !is String || it.length > 1024) bad("$at.text must be text of at most 1024 characters") }
                step.opt("priority")?.let { if (it != "normal" && it != "urgent") bad("$at.priority must be normal or urgent") }
                step.opt("to")?.let { to ->
                    if (to !is JSONArray || to.length() !in 1..8 ||
                        (0 until to.length()).any { (to.opt(it) as? String).isNullOrBlank() }
                    ) bad("$at.to must be a list of 1-8 destinations")
                }
            }
            "ask_model", "appraise", "kitchen" -> {
                if (step.has("question")) text(step, "question", 1000, at)
                step.opt("model")?.let { if (it != "jev" && it != "clef") bad("$at.model must be jev or clef") }
            }
            "record", "update", "lookup" -> {
                // The table and a where are checked as a count's or sum's row filter is.
                val filter = JSONObject().putOpt("table", step.opt("table")).putOpt("where", step.opt("where"))
                FlowConditions.rowFilter(filter, at, emptySet()) { bad(it) }
                for (key in listOf("row", "set")) {
                    step.opt(key)?.let { if (it !is JSONObject) bad("$at.$key must be an object of column → value") }
                }
                step.opt("column")?.let { if (it !is String || !ID.matches(it)) bad("$at.column must be a column id") }
            }
            "service" -> service(step, at)
        }
        // A photo field takes an earlier step's photo by its id alone.
        step.opt("photo")?.let { photo ->
            val ref = (photo as? JSONObject)?.takeIf { it.length() == 1 }?.opt("\$step") as? String
            if (ref == null || ref !in earlier) bad("$at.photo must be {\"\$step\": \"<id of an earlier step>\"}")
        }
        refs(step, at, earlier)
        return step.opt("only_if")?.let { condition(it, at, false, earlier, declared) } ?: FlowConditions.Needs()
    }

    private fun text(step: JSONObject, key: String, max: Int, at: String) {
        val value = step.opt(key)
        if (value !is String || value.isBlank() || value.length > max) bad("$at.$key must be text of 1-$max characters")
    }

    private fun service(step: JSONObject, at: String) {
        val url = step.opt("url") as? String
        if (url == null || !SpeakerRules.urlAllowed(url)) bad("$at.url must be a public https address")
        step.opt("body")?.let { if (it !is JSONObject) bad("$at.body must be an object") }
    }

    /** Every {"$step": "<id>[.<path>]"} under [value] must start with an earlier step's id. */
    private fun refs(value: Any?, at: String, earlier: Set<String>) {
        when (value) {
            is JSONObject -> {
                value.opt("\$step")?.let { ref ->
                    if ((ref as? String)?.substringBefore('.') !in earlier) {
                        bad("$at: {\"\$step\": \"$ref\"} must name an earlier step's id")
                    }
                }
                for (key in value.keys()) refs(value.get(key), "$at.$key", earlier)
            }
            is JSONArray -> for (i in 0 until value.length()) refs(value.get(i), "$at[$i]", earlier)
        }
    }

    /**
     * An only_if checked by FlowConditions; a step test must start with an earlier step's id and
     * a trigger test with a declared value.
     */
    private fun condition(
        onlyIf: Any?, at: String, flowLevel: Boolean, earlier: Set<String>, declared: Set<String>,
    ): FlowConditions.Needs = FlowConditions.check(onlyIf, at, flowLevel, { source, value, where ->
        val root = (value as? String)?.substringBefore('.') ?: ""
        if (source == "step" && root !in earlier) {
            bad("$where.step must start with an earlier step's id, like \"<id>.<path>\"")
        }
        if (source == "trigger" && root !in declared) {
            bad("$where.trigger must start with a value the trigger declares in with" +
                if (declared.isEmpty()) " (it declares none)" else " (${declared.joinToString()})")
        }
    }) { bad(it) }

    // ── words ──────────────────────────────────────────────────────────────────

    /** The flow in one sentence: its trigger, its steps and its only_if, if any. */
    fun summary(definition: JSONObject): String {
        val steps = definition.getJSONArray("steps")
        val doing = (0 until steps.length()).joinToString(", then ") { stepWords(steps.getJSONObject(it)) }
        val condition = definition.optJSONObject("only_if")
            ?.let { ", only " + FlowConditions.words(it, ::testWords) } ?: ""
        return "${triggerWords(definition.getJSONObject("trigger"))}: $doing$condition."
    }

    private fun triggerWords(t: JSONObject): String = when (t.optString("type")) {
        "button" -> "When the button is pressed"
        "interval" -> "Every ${t.optInt("seconds", 900)} seconds"
        "charging" -> "When the phone starts charging"
        "geofence" -> "When the phone comes within ${WorkflowDefinition.geofenceRadius(t)} m of a place"
        "watch" -> if (t.optString("on") == "rule") "When watch ${t.optString("watch")}'s rule ${t.optString("rule")} fires"
            else "When watch ${t.optString("watch")} matches"
        "called" -> "When another flow or rule starts it"
        "battery" -> "When the battery is ${t.optString("on")}"
        "power" -> PowerRules.words(t.optString("on"), t.optInt("for_s", 0))
        "sun" -> SunTimes.words(t.optString("on"), t.optInt("offset_min", 0))
        "mode" -> "When the mode changes" + listOf("from", "to")
            .filter { t.has(it) }.joinToString("") { " $it ${t.optString(it)}" }
        "wake_word" -> if (t.has("phrase")) "When \"${WakeRules.normalize(t.optString("phrase"))}\" is heard"
            else "When a wake word is heard"
        else -> "When an applet event arrives"
    }

    private fun stepWords(step: JSONObject): String {
        val table = "\"${step.optString("table")}\""
        return when (step.optString("type")) {
            "photo" -> "take a photo" + if (step.has("camera")) " with the ${step.optString("camera")} camera" else ""
            "notify" -> "notify \"${step.optString("title")}\""
            "ask_model" -> "ask ${step.optString("model", "the model")}: \"${step.optString("question").take(60)}\""
            "appraise" -> "appraise a photo"
            "kitchen" -> "ask the kitchen model about a photo"
            "record" -> "add a row to $table"
            "update" -> "update rows in $table"
            "lookup" -> "look up $table"
            "share" -> AppletExport.words(step)
            else -> "send data to ${URI(step.optString("url")).host}"
        }
    }

    /** A step or trigger test as "when <path> is <value>". */
    private fun testWords(test: JSONObject): String {
        val path = test.optString(if (test.has("step")) "step" else "trigger")
        return "when " + when {
            test.has("is") -> "$path is ${test.opt("is")}"
            test.has("is_not") -> "$path isn't ${test.opt("is_not")}"
            test.has("in") -> test.getJSONArray("in").let { values ->
                "$path is " + (0 until values.length()).joinToString(" or ") { "${values.opt(it)}" }
            }
            test.has("at_least") -> "$path is at least ${test.opt("at_least")}"
            test.has("below") -> "$path is below ${test.opt("below")}"
            else -> "$path ${if (test.optBoolean("exists")) "is set" else "isn't set"}"
        }
    }
}
