/*
 * Checks a workflow definition held as a JSON object and turns it into a report, and answers two
 * questions other code asks about a stored definition: its cooldown and whether it runs once per
 * event. validate first rejects unknown top-level keys, then checks the trigger by its type, then
 * the flow-level limits, the size, the steps and the only_if condition, and finally gathers
 * permission scopes. Every broken rule throws an ApiError with status 422 and code
 * invalid_workflow, so each later check only sees definitions that passed the earlier ones.
 * FlowSteps.check supplies the destinations, sends, paid-step count, run time and scopes used
 * after it.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError
import cc.sylatro.app.listen.WakeRules
import cc.sylatro.app.listen.WakeWord
import cc.sylatro.app.power.BatteryRules
import cc.sylatro.app.power.PowerRules
import cc.sylatro.app.power.SunTimes
import org.json.JSONArray
import org.json.JSONObject

/**
 * The rules a workflow definition follows: which fields it may carry, what
 * each trigger accepts, and how its cooldown and concurrency derive.
 */
internal object WorkflowDefinition {
    /** Every key a workflow definition may carry. */
    private val FIELDS = listOf(
        "name", "trigger", "steps", "ui", "max_paid_per_day", "cooldown_s",
        "max_runs_per_day", "only_if",
    )

    /**
     * A battery trigger's events: the [BatteryRules] events other than the
     * charging ones, without the "battery." prefix.
     */
    private val BATTERY_ONS = BatteryRules.EVENTS
        .filterNot { it.contains("charging") }
        .map { it.removePrefix("battery.") }

    /** The cooldown rule: an explicit cooldown_s; failing that, an applet
     *  trigger's own cooldown_seconds; anything else has no cooldown. */
    fun cooldownOf(definition: JSONObject): Int =
        if (definition.has("cooldown_s")) definition.optInt("cooldown_s")
        else {
            val trigger = definition.optJSONObject("trigger")
            if (ApplicationEvents.isAppletEvent(trigger?.optString("type")))
                // The key must be present, so a trigger lacking cooldown_seconds gives 0, not
                // optInt's default; for example, an applet trigger with cooldown_seconds 30 and no
                // cooldown_s gives 30.
                trigger?.optInt("cooldown_seconds")
                    ?.takeIf { trigger.has("cooldown_seconds") } ?: 0
            else 0
        }

    /**
     * Whether the flow runs one instance per event: an applet trigger does;
     * every other trigger keeps its one schedule.
     */
    fun perEvent(definition: JSONObject): Boolean =
        ApplicationEvents.isAppletEvent(definition.optJSONObject("trigger")?.optString("type"))

    /** A geofence radius: given, an integer 100..10000; absent, 200. */
    fun geofenceRadius(trigger: JSONObject): Int = trigger.whole("radius_m", 200, 100, 10_000)

    /**
     * Validate a definition's fields and return its report (required scopes,
     * digest, summary, warnings, limits). [validateDestinations] and
     * [validateSend] are called for each destination and send the steps name;
     * the field and trigger rules are checked here. One definition is at most
     * 64 KiB.
     */
    fun validate(
        b: JSONObject,
        validateDestinations: (JSONArray?) -> Unit,
        validateSend: (JSONObject?) -> Unit,
    ): JSONObject {
        // Only the first unknown key is reported, so {"name": "x", "tags": []} fails naming tags
        // even if other foreign keys follow.
        b.keys().asSequence().firstOrNull { it !in FIELDS }?.let {
            throw ApiError(422, "invalid_workflow", "$it isn't a workflow field (${FIELDS.joinToString()})")
        }
        // The name is checked, with a limit of 120, before the trigger, so a bad name is reported
        // ahead of any trigger fault.
        b.text("name", 120)
        // A trigger that is missing or not an object fails here.
        val trigger = b.optJSONObject("trigger") ?: throw ApiError(422, "invalid_workflow", "trigger is required")
        // The type has a limit of 32; each branch restricts the trigger's keys with only and then
        // checks its own values.
        val type = trigger.text("type", 32)
        when (type) {
            "button" -> trigger.only("type")
            "interval" -> { trigger.only("type", "seconds"); trigger.whole("seconds", 900, 10, 86_400) }
            "charging" -> trigger.only("type")
            "geofence" -> { trigger.only("type", "latitude", "longitude", "radius_m")
                // Both coordinates must exist, be finite and lie within -90..90 and -180..180;
                // optDouble yields NaN for a missing or non-numeric value, so text coordinates
                // fail too.
                if (!trigger.has("latitude") || !trigger.has("longitude") || trigger.optDouble("latitude").run { isInfinite() || isNaN() } || trigger.optDouble("longitude").run { isInfinite() || isNaN() } || trigger.optDouble("latitude") !in -90.0..90.0 || trigger.optDouble("longitude") !in -180.0..180.0) throw ApiError(422, "invalid_workflow", "Invalid geofence coordinates")
                // An absent radius_m falls back to 200.
                geofenceRadius(trigger) }
            // A watch-fed trigger: the id of a watch, and on picks which face:
            // a verdict (match), or a tally rule crossing (rule).
            "watch" -> {
                // This branch lists its allowed keys itself, so the error names the watch
                // trigger's fields.
                trigger.keys().asSequence().firstOrNull { it !in setOf("type", "watch", "on", "rule") }?.let {
                    throw ApiError(422, "invalid_workflow", "trigger.$it isn't a watch trigger field (watch, on, rule)")
                }
                // The cast rejects a numeric id instead of converting it.
                val watch = trigger.opt("watch") as? String
                // The anchored pattern allows 1 to 64 letters, digits, underscores or hyphens.
                if (watch == null || !Regex("^[A-Za-z0-9_-]{1,64}$").matches(watch)) throw ApiError(422, "invalid_workflow", "trigger.watch must be the id of one of your watches")
                // An absent on means match; a present non-text value such as true reaches the
                // final else and fails.
                val on = if (trigger.has("on")) trigger.opt("on") else "match"
                if (on == "match") {
                    // A match trigger may not carry a rule.
                    if (trigger.has("rule")) throw ApiError(422, "invalid_workflow", "trigger.rule goes with on: rule")
                } else if (on == "rule") {
                    val rule = trigger.opt("rule") as? String
                    // The rule id follows the same pattern as the watch id but allows at most 40
                    // characters.
                    if (rule == null || !Regex("^[A-Za-z0-9_-]{1,40}$").matches(rule)) throw ApiError(422, "invalid_workflow", "on: rule needs trigger.rule, the id of one of the watch's tally rules")
                } else throw ApiError(422, "invalid_workflow", "trigger.on must be match or rule")
            }
            "called" -> {
                trigger.only("type", "with")
                // The declared values are checked here; the same call is repeated after the
                // trigger checks to get the set the steps may reference.
                FlowSteps.withDeclared(trigger.opt("with"))
            }
            // The condition triggers take their vocabularies from
            // [BatteryRules], [PowerRules] and [SunTimes].
            "battery" -> {
                trigger.only("type", "on")
                // opt returns the raw value, so only a string equal to one of the listed events
                // passes; an event named battery.X is accepted as X.
                if (trigger.opt("on") !in BATTERY_ONS) {
                    throw ApiError(422, "invalid_workflow", "trigger.on must be ${BATTERY_ONS.joinToString(", ")}")
                }
            }
            "power" -> {
                trigger.only("type", "on", "for_s")
                if (trigger.opt("on") !in PowerRules.ONS) {
                    throw ApiError(422, "invalid_workflow", "trigger.on must be ${PowerRules.ONS.joinToString(", ")}")
                }
                // for_s defaults to 0 and must lie within 0..3600.
                trigger.whole("for_s", 0, 0, 3_600)
            }
            "sun" -> {
                trigger.only("type", "on", "offset_min", "latitude", "longitude")
                if (trigger.opt("on") !in SunTimes.ONS) {
                    throw ApiError(422, "invalid_workflow", "trigger.on must be sunrise or sunset")
                }
                // The offset, in minutes, defaults to 0 and must lie within -180..180.
                trigger.whole("offset_min", 0, -180, 180)
                // A whole position, or none: without one the phone saves a
                // rough position once.
                if (trigger.has("latitude") != trigger.has("longitude")) {
                    // Comparing the two has results rejects exactly one coordinate being present.
                    throw ApiError(422, "invalid_workflow", "Give both latitude and longitude, or neither (the phone then saves a rough position once)")
                }
                if (trigger.has("latitude")) {
                    val lat = trigger.optDouble("latitude")
                    val lon = trigger.optDouble("longitude")
                    // These are the same finite and range rules as the geofence, applied only when
                    // a position is given.
                    if (lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN() ||
                        lat !in -90.0..90.0 || lon !in -180.0..180.0
                    ) throw ApiError(422, "invalid_workflow", "Invalid sun coordinates")
                }
            }
            "mode" -> {
                trigger.only("type", "to", "from")
                // Only the name shape is checked here: modes are the defaults
                // plus names the owner added.
                for (edge in listOf("to", "from")) {
                    // Each edge is optional and skipped when absent.
                    val named = trigger.opt(edge) ?: continue
                    // A non-text value such as 3 fails the same way as a badly shaped name.
                    if (named !is String || !Modes.NAME.matches(named)) {
                        throw ApiError(
                            422, "invalid_workflow",
                            "trigger.$edge must be a mode, like \"away\" (${Modes.DEFAULTS.joinToString()} or one the owner added)",
                        )
                    }
                }
            }
            "wake_word" -> {
                trigger.only("type", "phrase")
                if (trigger.has("phrase")) {
                    // An absent phrase is allowed, but a present one must be text.
                    val phrase = trigger.opt("phrase") as? String
                        ?: throw ApiError(422, "invalid_workflow", "trigger.phrase must be text")
                    // The phrase is judged against an empty list of existing words, a fixed
                    // recipient and a predicate that always accepts, so only the phrase itself
                    // decides; a non-null result means a problem.
                    if (WakeRules.problem(emptyList(), WakeWord(phrase, "recipient"), { true }) != null) {
                        throw ApiError(422, "invalid_workflow", "trigger.phrase must be a valid wake phrase")
                    }
                }
            }
            "applet.event", "application.event" -> ApplicationEvents.validateTrigger(trigger)
            else -> throw ApiError(
                422, "invalid_workflow",
                "Triggers: button, interval, power, battery, sun, charging, geofence, watch, called, " +
                    "mode, wake_word, applet.event (legacy application.event)",
            )
        }
        if (b.has("cooldown_s")) {
            // cooldown_s defaults to 0 and must lie within 0..86400.
            b.whole("cooldown_s", 0, 0, 86_400)
            // An applet trigger's cooldown_seconds is the old name for the
            // flow's cooldown_s; the two must not disagree.
            if (ApplicationEvents.isAppletEvent(type) && trigger.has("cooldown_seconds") &&
                trigger.optInt("cooldown_seconds") != b.optInt("cooldown_s")
            ) {
                // For example, cooldown_s 60 with cooldown_seconds 30 fails, while equal values
                // pass.
                throw ApiError(
                    422,
                    "invalid_workflow",
                    "cooldown_s and trigger.cooldown_seconds disagree: " +
                        "trigger.cooldown_seconds is the old name for the flow's cooldown_s, so give one",
                )
            }
        }
        // The daily run limit must lie within 1..1000.
        if (b.has("max_runs_per_day")) b.whole("max_runs_per_day", 1_000, 1, 1_000)
        val steps = b.optJSONArray("steps") ?: throw ApiError(422, "invalid_workflow", "steps are required")
        // The whole serialized definition is measured in bytes, so a 70,000-byte definition fails
        // however few steps it has.
        if (b.toString().toByteArray().size > 65_536) {
            throw ApiError(422, "invalid_workflow", "Use 1–32 steps, at most 64 KiB")
        }
        // A called flow declares the values its caller passes in; steps may
        // reference them.
        val declared = if (type == "called") FlowSteps.withDeclared(trigger.opt("with")) else emptySet()
        // The steps and the only_if condition each add what they need, such as
        // location.
        val compiled = FlowSteps.check(steps, declared)
        // Needs gathers what the steps and the only_if condition require; only its location flag
        // is read below.
        val required = FlowConditions.Needs()
        required.add(compiled.needs)
        b.opt("only_if")?.let { required.add(FlowSteps.flowCondition(it, declared)) }
        // Sharing needs the owner present, so only a button-triggered flow may
        // have a share step.
        if (type != "button" && (0 until steps.length()).any { steps.optJSONObject(it)?.optString("type") == "share" }) {
            throw ApiError(
                422, "invalid_workflow",
                "A share step needs the owner present: only a flow with a button trigger may share " +
                    "(this one's trigger is $type)",
            )
        }
        // Each destination and send goes to the caller's callback, which may throw and stop
        // validation.
        compiled.destinations.forEach(validateDestinations)
        compiled.sends.forEach(validateSend)
        val paidSteps = compiled.paidSteps
        if (b.has("max_paid_per_day")) {
            // A cap with no paid steps, as counted by compiled.paidSteps, is rejected.
            if (paidSteps == 0) throw ApiError(422, "invalid_workflow", "max_paid_per_day goes with an ask_model step")
            // The cap defaults to 50 and must lie within 1..500.
            b.whole("max_paid_per_day", 50, 1, 500)
        }
        // A linked set keeps insertion order with workflows first and drops duplicates, such as a
        // scope that compiled.scopes repeats.
        val scopes = linkedSetOf("workflows")
        // A sun trigger without its own position reads the phone's location.
        if (type == "geofence" || (type == "sun" && !trigger.has("latitude")) || required.location) scopes += "location"
        if (ApplicationEvents.isAppletEvent(type)) {
            scopes += "events.read"
            // Applet triggers delivered by notification also need notifications.read.
            if (trigger.getString("transport") == "notification") scopes += "notifications.read"
        }
        // A wake-word flow needs the microphone and the event scopes.
        if (type == "wake_word") {
            scopes += "microphone.clip"
            scopes += "events.read"
        }
        scopes += compiled.scopes
        // ui is optional; its template must be button, status or help, its title is limited to 120
        // and its text to 1,024, and both default to empty.
        b.optJSONObject("ui")?.let { ui ->
            ui.only("template", "title", "text")
            if (ui.text("template", 16) !in setOf("button", "status", "help")) {
                throw ApiError(422, "invalid_workflow", "Unknown native template")
            }
            ui.text("title", 120, ""); ui.text("text", 1_024, "")
        }
        // The digest is computed from the input object; the only warning is paid_without_cap,
        // raised when paid steps exist with no cap, and limits include max_paid_per_day only when
        // there are paid steps, defaulting to 50.
        return JSONObject()
            .put("valid", true)
            .put("required_scopes", JSONArray(scopes.toList()))
            .put("digest", CanonicalJson.digest(b))
            .put("summary", FlowSteps.summary(b))
            .put("warnings", JSONArray().apply {
                if (paidSteps > 0 && !b.has("max_paid_per_day")) put(
                    JSONObject().put("code", "paid_without_cap").put("where", "max_paid_per_day")
                        .put("says", "The flow asks Jev or Clef and sets no max_paid_per_day, so up to 50 paid questions a day can run.")
                        .put("fix", "Add max_paid_per_day sized for how often it should really run."))
            })
            .put("limits", JSONObject().put("max_steps", 32).put("max_run_seconds", compiled.runSeconds).put("max_paid_steps", FlowSteps.MAX_PAID).apply { if (paidSteps > 0) put("max_paid_per_day", b.optInt("max_paid_per_day", 50)) })
            .put("scheduling", "Sub-minute intervals require the active listener; Android may defer maintenance jobs")
    }
}
