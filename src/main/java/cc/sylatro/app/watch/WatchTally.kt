/*
 * Validates a JSON `tally` spec and its optional rules into typed objects, throwing WatchRules.Bad
 * with a dotted-path message at the first problem. parse checks the tally fields and resolves the
 * tracked question and its countable labels. It then reads the thresholds and gaps and passes the
 * rules array to rules(), which parses each rule's `when` and cooldown and sends its `do` to
 * action(). action accepts exactly one of a flow reference, an inline step or an endpoint call,
 * and leaves the deeper vetting to the checkCall and checkFlow callbacks the caller supplies.
 * Nothing is kept between calls.
 */
package cc.sylatro.app.watch

import cc.sylatro.app.api.ApiError
import cc.sylatro.app.platform.FlowSteps
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/** The wear tally: parses the `tally` spec and its rules. */
object WatchTally {
    /**
     * Applies both to explicit ids and to the generated "ruleN" defaults.
     */
    private val RULE_ID = Regex("^[A-Za-z0-9_-]{1,40}$")
    /**
     * Hour 0-23 with an optional leading zero, and a two-digit minute. Groups 1 and 2 feed
     * LocalTime.of, so "7:05" gives 07:05, while "24:00" and "7:5" fail.
     */
    private val HHMM = Regex("^([01]?\\d|2[0-3]):([0-5]\\d)$")
    private val FLOW_REF = Regex("^[A-Za-z0-9_-]{1,64}$")


    /** A parsed rule. One `do` only: an endpoint call OR a {flow, with?} OR a {step}. */
    class Rule internal constructor(val id: String, val `when`: When, val cooldownS: Int,
        val call: JSONObject?, val raw: JSONObject,
        val flow: String?, val with: JSONObject?,
        val step: JSONObject?)

    /** A parsed tally: the counted track, its thresholds and its rules. */
    class Spec internal constructor(val track: String, val kind: String, val labels: List<String>?,
        val minConfidence: Double, val minProbability: Double, val seen: WatchRules.Condition?,
        val gapS: Int, val minEpisodeReadings: Int, val keepDays: Int,
        val rules: List<Rule>,
        /** Per-label override of gapS (label_gap_s). */
        val labelGapS: Map<String, Int>,
        /** True when typical_gap_basis is continuous_seen; the default basis is elapsed. */
        val continuousGaps: Boolean)

    /** A rule's `when`, parsed. */
    sealed class When {
        // FewerThanBy compares a count against a local clock time. NoneFor is a quiet stretch in
        // seconds, and AtLeastWithin is a count inside a rolling window of seconds.
        data class FewerThanBy(val label: String, val n: Int, val by: LocalTime) : When()
        data class NoneFor(val label: String, val seconds: Int, val whileSeen: Boolean) : When()
        data class AtLeastWithin(val label: String, val n: Int, val seconds: Int) : When()
    }

    /** A rule's `do` key, parsed. Exactly one form. */
    class Action internal constructor(
        val call: JSONObject? = null,
        val flow: String? = null,
        val with: JSONObject? = null,
        val step: JSONObject? = null)

    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /** A confidence/probability threshold from 0 to 1; absent → [default]. */
    private fun prob(t: JSONObject, k: String, default: Double): Double {
        if (!t.has(k)) return default
        val v = (t.opt(k) as? Number)?.toDouble()
        // The NaN test is needed because every comparison with NaN is false, so NaN would
        // otherwise pass the range check. A non-number such as the string "0.5" fails the cast and
        // is rejected too.
        if (v == null || v.isNaN() || v < 0.0 || v > 1.0)
            throw WatchRules.Bad("tally.$k must be a number from 0 to 1.")
        return v
    }

    /** An integer with an inclusive range; absent → [default]. */
    private fun readInt(t: JSONObject, k: String, default: Int, min: Int, max: Int, prefix: String): Int {
        if (!t.has(k)) return default
        val d = (t.opt(k) as? Number)?.toDouble()
        // The range is checked on the double before toInt, so 1e12 is rejected rather than
        // truncated. A fraction like 2.5 fails the floor test, while 30.0 passes and returns 30.
        if (d == null || d != floor(d) || d < min || d > max)
            throw WatchRules.Bad("$prefix$k must be a whole number from $min to $max.")
        return d.toInt()
    }

    /** Parse the tally and its rules → a [Spec], or null when there's no tally. [checkCall] vets each rule's endpoint call, [checkFlow] its flow reference; [questions] are the questions a tally can track. gap_s defaults to [gapDefault] and can't go below [gapMin]. */
    fun parse(tallyRaw: Any?, rulesRaw: Any?, questions: JSONObject, gapMin: Int,
        checkCall: (JSONObject, String) -> Unit,
        gapDefault: Int,
        checkFlow: (String, String) -> Unit): Spec? {
        // Rules without a tally are an error. When both are absent the result is null.
        if (tallyRaw == null) {
            if (rulesRaw != null) throw WatchRules.Bad(
                "rules work on a tally: add tally {track: <question id>} so the phone has something to count.")
            return null
        }
        val t = tallyRaw as? JSONObject
            ?: throw WatchRules.Bad("tally must be an object, e.g. {\"track\": \"activity\"}.")
        val known = setOf("track", "labels",
            "min_confidence", "min", "seen", "gap_s", "label_gap_s", "typical_gap_basis",
            "min_episode_readings", "keep_days")
        // Only the first unknown key is reported.
        t.keys().asSequence().firstOrNull { it !in known }?.let { key -> throw WatchRules.Bad(
            "tally.$key isn't a tally field (${known.joinToString()}).")
        }
        // A missing or blank track falls back to the sole question when exactly one exists. With
        // zero or several questions it is an error.
        val track = (t.opt("track") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (questions.length() == 1) questions.keys().next()
            else throw WatchRules.Bad(
                "tally.track must name the question to count (one of ${questions.keys().asSequence().joinToString()}).")
        val q = questions.optJSONObject(track)
            ?: throw WatchRules.Bad("tally.track $track isn't one of your questions (${questions.keys().asSequence().joinToString()}).")
        // A track is a noul or a choice question.
        val kind = when (q.optString("type")) {
            "noul" -> "noul"
            "choice" -> "choice"
            else -> throw WatchRules.Bad(
                "tally.track must be a choice or noul question; $track is ${q.optString("type")}.")
        }
        // The option names are the keys of the question's criteria object. When there is no
        // criteria this is null, and later label membership checks are skipped.
        val options = q.optJSONObject("criteria")?.keys()?.asSequence()?.toList()
        val labels = t.opt("labels")?.let { l ->
            if (l !is JSONArray) throw WatchRules.Bad("tally.labels must be a list of option names.")
            if (kind == "noul") throw WatchRules.Bad(
                "tally.labels picks options of a choice question; a noul question counts one thing, $track.")
            // Non-string entries become "" so the empty-name check rejects them. distinct drops
            // repeats, so ["a","a"] becomes ["a"].
            val out = (0 until l.length()).map { l.opt(it) as? String ?: "" }.distinct()
            if (out.any { it.isEmpty() }) throw WatchRules.Bad("tally.labels must be a list of option names.")
            if (out.isEmpty()) throw WatchRules.Bad("tally.labels is empty; leave it out to count every option.")
            if (options != null) out.firstOrNull { it !in options }?.let { lab -> throw WatchRules.Bad(
                "tally.labels: $lab isn't one of $track's options (${options.joinToString()}).") }
            out
        }
        // The labels a rule may reference (counted): a noul's one thing, a choice's picks, or every option.
        val counted = when {
            kind == "noul" -> listOf(track)
            labels != null -> labels
            else -> options
        }
        // Both thresholds are range-checked before the kind checks below. An out-of-range value
        // under the wrong key therefore reports the range error first.
        val minConfidence = prob(t, "min_confidence", 0.5)
        val minProbability = prob(t, "min", 0.5)
        if (kind == "choice" && t.has("min")) throw WatchRules.Bad(
            "tally.min is for a noul question; with a choice use tally.min_confidence.")
        if (kind == "noul" && t.has("min_confidence")) throw WatchRules.Bad(
            "tally.min_confidence is for a choice question; with a noul use tally.min.")
        // single() requires the conditions parse to yield exactly one condition.
        val seen = t.opt("seen")?.let { WatchRules.conditions(it, questions, "tally.seen").single() }
        // The allowed range is gapMin to 21600 seconds (six hours).
        val gapS = readInt(t, "gap_s", gapDefault, gapMin, 6 * 3600, "tally.")
        val labelGapS = if (t.has("label_gap_s")) {
            val o = t.optJSONObject("label_gap_s")
                ?: throw WatchRules.Bad("tally.label_gap_s must map tracked labels to seconds.")
            // Each key must be a counted label, and its value must be 1 to 21600. The floor here
            // is 1, not gapMin. When counted is null, every key is rejected.
            o.keys().asSequence().associateWith { key ->
                if (counted != null && key in counted) readInt(o, key, gapS, 1, 6 * 3600, "tally.label_gap_s.")
                else throw WatchRules.Bad("tally.label_gap_s.$key must name a tracked label.")
            }
        } else emptyMap()
        // min_episode_readings is 1-20 (default 1), and keep_days is 1-30 (default 30).
        val minEpisodeReadings = readInt(t, "min_episode_readings", 1, 1, 20, "tally.")
        val keepDays = readInt(t, "keep_days", 30, 1, 30, "tally.")
        // Rules are parsed before typical_gap_basis, so a rule error is reported ahead of a bad
        // basis.
        val rules = rules(rulesRaw, counted, checkCall, checkFlow)
        // An absent key gives null from opt and means elapsed. Any non-string value falls to the
        // error branch.
        val continuousGaps = when (t.opt("typical_gap_basis")) {
            null, "elapsed" -> false
            "continuous_seen" -> true
            else -> throw WatchRules.Bad("tally.typical_gap_basis must be elapsed or continuous_seen.")
        }
        return Spec(track, kind, labels, minConfidence, minProbability,
            seen, gapS, minEpisodeReadings, keepDays, rules, labelGapS, continuousGaps)
    }

    /** One rule's `do`, parsed to exactly one form: an endpoint call (rule.call), a flow invocation, or a step. */
    fun action(d: JSONObject, at: String,
        checkCall: (JSONObject, String) -> Unit, checkFlow: (String, String) -> Unit): Action {
        // Either method or path marks the call form. So {flow, path} counts as two forms and is
        // rejected.
        val forms = listOfNotNull(
            "flow".takeIf { d.has("flow") },
            "step".takeIf { d.has("step") },
            "call".takeIf { d.has("method") || d.has("path") })
        if (forms.size != 1) throw WatchRules.Bad(
            "$at needs exactly one of: {\"flow\": <flow id>}, {\"step\": {one step}} or an endpoint call {method, path, body?}.")
        return when (forms[0]) {
            "flow" -> {
                // Only flow and with may appear alongside a flow reference.
                d.keys().asSequence().firstOrNull { it != "flow" && it != "with" }?.let { key ->
                    throw WatchRules.Bad("$at.$key doesn't go with flow (flow, with).")
                }
                val fid = (d.opt("flow") as? String)?.takeIf { FLOW_REF.matches(it) }
                    ?: throw WatchRules.Bad(
                        "$at.flow must be the id of one of your workflows (in an applet package: {\"\$flow\": \"<flow id>\"}).")
                // with is limited to 8 keys and 4096 characters of serialized JSON. A non-object
                // with is an error, and an absent one stays null.
                val with = (d.opt("with") as? JSONObject)?.also { w ->
                    if (w.length() > 8 || w.toString().length > 4096) throw WatchRules.Bad(
                        "$at.with: at most 8 values, 4 KB.")
                } ?: d.opt("with")?.let { throw WatchRules.Bad("$at.with must be an object of values for the flow.") }
                // The flow id is checked by the caller only after the shape checks pass.
                checkFlow(fid, "$at.flow")
                Action(flow = fid, with = with)
            }
            "step" -> {
                // The step key must be the only key in `do`.
                if (d.length() != 1) throw WatchRules.Bad(
                    "$at: step goes alone: {\"step\": {…}}.")
                val step = d.opt("step") as? JSONObject
                try {
                    FlowSteps.checkInline(step)
                } catch (e: ApiError) {
                    // The checker's message is prefixed with the rule path, e.g. "rules[0].do."
                    // followed by the message.
                    throw WatchRules.Bad("$at.${e.message}")
                }
                val inline = step!!
                // The step's own request is rebuilt by inlineCall with an empty JSONObject and
                // vetted by the same checkCall used for direct calls, labelled with ".step".
                checkCall(FlowSteps.inlineCall(inline, JSONObject()), "$at.step")
                Action(step = inline)
            }
            else -> { // call: the endpoint call itself — vet and keep
                // The whole `do` object goes to checkCall, so any keys beyond method and path are
                // judged there.
                checkCall(d, at)
                Action(call = d)
            }
        }
    }

    /** The rules: at most 5, each checked (ids, when/do shapes and ranges, cooldown_s). Each keeps its raw object. */
    private fun rules(raw: Any?, counted: List<String>?, checkCall: (JSONObject, String) -> Unit,
        checkFlow: (String, String) -> Unit): List<Rule> {
        // No rules key yields an empty list, and so does an empty array.
        if (raw == null) return emptyList()
        val arr = raw as? JSONArray ?: throw WatchRules.Bad("rules must be a list of 1-5 rules.")
        // Every element must be an object before the count limit is checked.
        val items = (0 until arr.length()).map { i -> arr.optJSONObject(i)
            ?: throw WatchRules.Bad("rules[$i] must be an object.") }
        if (items.size > 5) throw WatchRules.Bad("rules: at most 5.")
        // Holds ids across all rules. A default id can clash with an explicit one: rules[0] with
        // id "rule2" and an id-less rules[1] fails as used twice.
        val seen = HashSet<String>()
        return items.mapIndexed { i, r ->
            val at = "rules[$i]"
            r.keys().asSequence().firstOrNull { it !in setOf("id", "when", "do", "cooldown_s") }?.let { key ->
                throw WatchRules.Bad("$at.$key isn't a rule field (id, when, do, cooldown_s).")
            }
            // A non-string or absent id becomes rule1, rule2 and so on by position. The trimmed
            // result must still match RULE_ID.
            val id = (r.opt("id") as? String)?.trim() ?: "rule${i + 1}"
            if (!RULE_ID.matches(id)) throw WatchRules.Bad(
                "$at.id must be 1-40 letters, digits, - or _.")
            if (!seen.add(id)) throw WatchRules.Bad("$at.id $id is used twice.")
            val wObj = r.optJSONObject("when") ?: throw WatchRules.Bad(
                "$at.when is required: {none_for_s, of} or {fewer_than, of, by} or {at_least, of, within_s}.")
            val label = (wObj.opt("of") as? String)?.takeIf { it.isNotEmpty() }
                ?: throw WatchRules.Bad("$at.when.of must name a counted label${
                    if (counted != null) " (${counted.joinToString()})" else ""}.")
            // With counted null, any non-empty label is accepted.
            if (counted != null && label !in counted) throw WatchRules.Bad(
                "$at.when.of $label isn't counted; counted: ${counted.joinToString()}.")
            val forms = listOf("none_for_s", "fewer_than", "at_least").filter { wObj.has(it) }
            if (forms.size != 1) throw WatchRules.Bad(
                "$at.when needs exactly one of none_for_s, fewer_than, at_least.")
            val form = forms[0]
            val allowed = when (form) {
                "none_for_s" -> setOf("none_for_s", "of", "while_seen")
                "fewer_than" -> setOf("fewer_than", "of", "by")
                else -> setOf("at_least", "of", "within_s")
            }
            // Keys are checked against the set for the chosen form, so while_seen is accepted only
            // with none_for_s.
            wObj.keys().asSequence().firstOrNull { it !in allowed }?.let { key -> throw WatchRules.Bad(
                "$at.when.$key doesn't go with ${forms[0]} (${allowed.joinToString()}).") }
            val w: When = when (form) {
                "none_for_s" -> When.NoneFor(label,
                    readInt(wObj, "none_for_s", 0, 60, 7 * 86400, "$at.when."),
                    when (val whileSeen = wObj.opt("while_seen")) {
                        // while_seen defaults to true when absent.
                        null -> true
                        is Boolean -> whileSeen
                        else -> throw WatchRules.Bad("$at.when.while_seen must be true or false.")
                    })
                "fewer_than" -> {
                    // by is required for fewer_than and must match HHMM after trimming.
                    val by = (wObj.opt("by") as? String)?.trim()
                        ?.let { HHMM.matchEntire(it) }?.let { m ->
                        LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt())
                    } ?: throw WatchRules.Bad(
                        "$at.when.by must be a local time like \"10:00\".")
                    When.FewerThanBy(label,
                        readInt(wObj, "fewer_than", 0, 1, 1000, "$at.when."), by)
                }
                else -> When.AtLeastWithin(label,
                    readInt(wObj, "at_least", 0, 1, 1000, "$at.when."),
                    readInt(wObj, "within_s", 0, 60, 86400, "$at.when."))
            }
            // The default cooldown in seconds: none_for's quiet stretch or within_s. A fewer_than rule fires at most once a day, so its cooldown is a day and can't be set; otherwise an explicit cooldown_s overrides.
            val firingS = when (w) { is When.NoneFor -> w.seconds; is When.FewerThanBy -> 86400; is When.AtLeastWithin -> w.seconds }
            // fewer_than always gets 86400 and rejects cooldown_s. The other forms accept 60 to
            // 604800 and default to their own window. For example, none_for_s 3600 with no
            // cooldown_s gives a cooldown of 3600.
            val cooldownS = when (w) {
                is When.FewerThanBy -> {
                    if (r.has("cooldown_s")) throw WatchRules.Bad(
                        "$at.cooldown_s: a fewer_than rule fires at most once a day already.")
                    86400
                }
                is When.NoneFor -> readInt(r, "cooldown_s", firingS, 60, 7 * 86400, "$at.")
                is When.AtLeastWithin -> readInt(r, "cooldown_s", firingS, 60, 7 * 86400, "$at.")
            }
            // `do` is optional. Without it the rule's call, flow, with and step are all null.
            val act = r.opt("do")?.let {
                if (it !is JSONObject) throw WatchRules.Bad(
                    "$at.do must be {\"flow\": …}, {\"step\": {…}} or an endpoint call {method, path, body?}.")
                action(it, "$at.do", checkCall, checkFlow)
            }
            // The raw rule object is kept next to the parsed fields.
            Rule(id, w, cooldownS, act?.call, r, flow = act?.flow, with = act?.with, step = act?.step)
        }
    }

}
