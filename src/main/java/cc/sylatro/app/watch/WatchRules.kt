/*
 * Turns a watch request into a validated Spec, or throws Bad with a message that says how to fix
 * the request. parse is the entry point. It expands any situation first, then checks the fields
 * roughly in dependency order: data, then model, then questions and conditions, then timing,
 * repeat, cameras, local settings, label, sound and tally. Each step relies on values settled
 * earlier; for example, the allowed interval range depends on the tally, camera and change-check
 * flags. The helpers readInt, prob, localBool and parseCameraId hold the shared type and range
 * checks. grantsFor and defaultModel are also used on their own.
 */
package cc.sylatro.app.watch

import cc.sylatro.app.sound.SoundRules
import cc.sylatro.app.vision.ChangeSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Validation, parsing and grant mapping for watches. A watch READS things, so it runs on the tasks
 * already granted to the key.
 */
object WatchRules {
    /** Readable elements -> the task that supplies each. Battery and device map to no task. */
    private val ELEMENTS: LinkedHashMap<String, String?> = linkedMapOf(
        "location" to "location",
        "motion" to "sensors",
        "steps" to "sensors",
        "light" to "sensors",
        "pressure" to "sensors",
        "proximity" to "sensors",
        "battery" to null,
        "device" to null,
        "camera" to "camera",
        "sound" to "sounds", // a loud sound wakes a sound watch; it never rides with interval data
    )

    /**
     * Used when the request has no data field. With this default the model falls back to jev,
     * because neither camera nor sound is in the list.
     */
    private val DEFAULT_DATA = listOf("location", "motion")

    /** none = no model: the on-phone change check does the calling back (free, fully local). */
    private val MODELS = listOf("jev", "clef", "glm", "none")

    /** Paid models charge credits; model none calls out with no model at all. */
    val PAID_MODELS = listOf("jev", "clef", "glm")
    /**
     * The built-in camera ids. parseCameraId matches them case-insensitively, so "Rear" becomes
     * "rear".
     */
    private val CAMERAS = listOf("rear", "front")

    /** Approximate paid cost of one check in USD, by model and input. */
    private val COST_PER_CHECK_USD = mapOf(
        "jev_text" to 8e-6,
        "jev_photo" to 65e-6,
        "clef_text" to 30e-6,
        "clef_photo" to 105e-6,
    )

    /**
     * The whole-string pattern that every key of a questions object must match.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,40}$")

    /** A rule that parsed wrong: [message] is told to the assistant, so it must say how to fix it. */
    class Bad(message: String) : Exception(message)

    /** [choice] with [minConfidence] for a choice answer; otherwise [min]/[max], a probability range. */
    data class Condition(
        val answer: String,
        val choice: String?,
        val minConfidence: Double,
        val min: Double?,
        val max: Double?,
    )

    /**
     * soundOptions fills this from the sound object and bounds reuseS to 0–1800 seconds. Any field
     * left out keeps the default shown here.
     */
    data class SoundOptions(
        /** quiet, normal or loud */
        val sensitivity: String = "normal",
        /** seconds an answer may be reused (0 = never) */
        val reuseS: Int = 300,
        val sources: List<String> = listOf("builtin"),
    )

    /** A parsed, validated watch. */
    data class Spec(
        val label: String,
        /** Set for a single question; null when questions were sent, or with model none. */
        val question: String?,
        val questions: JSONObject,
        /** Empty with model none, or when a tally does the counting without them. */
        val conditions: List<Condition>,
        val data: List<String>,
        val intervalS: Int,
        val window: Int,
        val minReadings: Int,
        val expiresS: Int,
        val repeat: Boolean,
        val cooldownS: Int,
        val callbackUrl: String?,
        /** Extra context for the model. null = none. */
        val context: String?,
        val model: String,
        /** The image source, rear/front (or an enrolled LAN camera id) for a camera watch,
         * null otherwise. */
        val camera: String?,
        /** The on-phone change check settings. */
        val local: ChangeSettings,
        /** The hourly cap on paid checks; null = none. */
        val maxPaidPerHour: Int?,
        val tally: WatchTally.Spec?,
        /** null on every non-sound watch. */
        val sound: SoundOptions?,
        /** The situation the watch was expanded from, if any. */
        val situation: String?,
        /** null off a people watch. */
        val people: PeopleRules.Options?,
        /** Whether the watch is created paused. */
        val startPaused: Boolean,
        /** Further cameras sampled besides [camera]. */
        val additionalCameras: List<String>,
    ) {
        /** [camera], if any, then the additional cameras. */
        val cameraSources: List<String> = listOfNotNull(camera) + additionalCameras

        /** Paid watches charge credits; model none calls out with no model at all. */
        val paid: Boolean get() = model in PAID_MODELS
    }

    /**
     * raw is the unparsed sound field. It is only read when data is exactly ["sound"].
     */
    private fun soundOptions(raw: Any?): SoundOptions {
        // An absent sound object gives normal sensitivity, 300 s reuse and only the built-in
        // microphone.
        if (raw == null) return SoundOptions()
        val obj = raw as? JSONObject
            ?: throw Bad("sound must be an object, e.g. {\"sensitivity\": \"normal\", \"reuse_s\": 300}.")
        // Any key outside the three accepted ones is rejected before the values are read, so a
        // misspelled option fails instead of being silently ignored.
        obj.keys().asSequence().firstOrNull { it !in setOf("sensitivity", "reuse_s", "sources") }
            ?.let { throw Bad("sound.$it isn't a sound option (sensitivity, reuse_s).") }
        // The sensitivity is trimmed and lowercased before the membership test, so " Loud " is
        // accepted as "loud".
        val sensitivity = when (val raw = obj.opt("sensitivity")) {
            null -> "normal"
            is String -> raw.trim().lowercase().takeIf { it in SoundRules.SENSITIVITIES }
                ?: throw Bad("sound.sensitivity must be quiet, normal or loud.")
            else -> throw Bad("sound.sensitivity must be quiet, normal or loud.")
        }
        // This rejects fractions and values outside 0–1800. The "sound." prefix makes the error
        // read, for example, "sound.reuse_s must be a whole number from 0 to 1800."
        val reuse = readInt(obj, "reuse_s", SoundOptions().reuseS, 0, 1800, where = "sound.")
        // obj is non-null here, so soundSources falls back to builtin only when the sources key
        // itself is missing.
        val sources = soundSources(obj)
        return SoundOptions(sensitivity, reuse, sources)
    }

    /** Reads the local (on-phone change check) options; they only apply to camera watches. */
    private fun local(raw: Any?, hasCamera: Boolean, model: String): ChangeSettings {
        // With no local object, hasCamera goes in the same argument position that carries
        // change_check below. So the change check is on exactly when camera is in data.
        if (raw == null) return ChangeSettings(hasCamera)
        val obj = raw as? JSONObject
            ?: throw Bad("local must be an object, e.g. {\"change_check\": true, \"sensitivity\": \"normal\"}.")
        // This check comes after the type check, so a non-object local gets the type error even on
        // a watch without a camera.
        if (!hasCamera) throw Bad("local options are about photos: add camera to data, or leave local out.")
        val keys = setOf("change_check", "sensitivity", "learn_noise", "max_reuse_s")
        obj.keys().asSequence().firstOrNull { it !in keys }
            ?.let { throw Bad("local.$it isn't a local option (${keys.joinToString()}).") }
        // The change check defaults to on. A non-Boolean value throws inside localBool.
        val changeCheck = localBool(obj, "change_check", true)
        // Model none has nothing but the change check to trigger a callback, so turning the check
        // off would leave the watch unable to fire.
        if (!changeCheck && model == "none") {
            throw Bad("model none is the change check alone, so local.change_check can't be false.")
        }
        val sensitivity = when (val raw = obj.opt("sensitivity")) {
            null -> "normal"
            is String -> raw.trim().lowercase().takeIf { it in ChangeSettings.PRESETS }
                ?: throw Bad("local.sensitivity must be ${ChangeSettings.PRESETS.keys.joinToString()}.")
            else -> throw Bad("local.sensitivity must be ${ChangeSettings.PRESETS.keys.joinToString()}.")
        }
        // The default is taken from ChangeSettings in milliseconds and turned into whole seconds.
        // The value is then bounded to 30–3600 s.
        val maxReuse = readInt(
            obj, "max_reuse_s", (ChangeSettings().maxReuseMs / 1000).toInt(),
            30, 3600, where = "local.",
        )
        // Seconds go back to milliseconds here; for example, max_reuse_s 120 becomes 120000L.
        // learn_noise defaults to true.
        return ChangeSettings(
            changeCheck, sensitivity, localBool(obj, "learn_noise", true), maxReuse * 1000L)
    }

    /**
     * A missing key returns default. A present key must be a JSON number, so the string "0.5" is
     * rejected.
     */
    private fun prob(obj: JSONObject, key: String, default: Double, where: String? = null): Double {
        if (!obj.has(key)) return default
        val value = (obj.opt(key) as? Number)?.toDouble()
        // NaN fails neither range comparison, so it needs its own test. Without it, NaN would pass
        // as a valid probability.
        if (value == null || value.isNaN() || value < 0.0 || value > 1.0) {
            // where gets a dot appended. For example, where "callback_when[1]" with key "min"
            // gives "callback_when[1].min must be a number from 0 to 1."
            throw Bad("${where?.plus(".") ?: ""}$key must be a number from 0 to 1.")
        }
        return value
    }

    /**
     * Callers pass where with its trailing dot already included, unlike prob, which adds the dot
     * itself.
     */
    private fun readInt(obj: JSONObject, key: String, default: Int, min: Int, max: Int, where: String = ""): Int {
        if (!obj.has(key)) return default
        val value = (obj.opt(key) as? Number)?.toDouble()
        // The value is compared as a Double before toInt, so huge values fail the range check
        // instead of overflowing. A fraction fails the floor test; for example, 2.5 floors to 2.0,
        // which is not equal to 2.5.
        if (value == null || value != kotlin.math.floor(value) || value < min || value > max) {
            throw Bad("$where$key must be a whole number from $min to $max.")
        }
        return value.toInt()
    }

    /** rear/front, or a lan: id, which is checked for shape only. */
    private fun parseCameraId(raw: Any?): String {
        // Non-text ids are rejected before trimming.
        val value = raw as? String ?: throw Bad("A camera id must be text.")
        val text = value.trim()
        val lower = text.lowercase()
        // Only the rear/front test uses the lowercased text.
        if (lower in CAMERAS) return lower
        // The lan pattern is matched against the original-case text, so "LAN:x" fails while
        // "lan:Cam-1" passes and keeps its case. The pattern checks shape only; it does not check
        // enrolment.
        if (Regex("lan:[a-zA-Z0-9-]{1,60}").matches(text)) return text
        throw Bad("Choose rear or front, or an enrolled lan:<id>.")
    }

    /**
     * Only used for local options, which is why the error is always prefixed "local.".
     */
    private fun localBool(obj: JSONObject, key: String, default: Boolean): Boolean {
        // opt gives null only for a missing key, which yields default. Any present non-Boolean
        // value throws.
        val raw = obj.opt(key) ?: return default
        if (raw is Boolean) return raw
        throw Bad("local.$key must be true or false.")
    }

    /** Clef for photo or sound watches, jev otherwise. */
    fun defaultModel(data: List<String>): String =
        if ("camera" in data || "sound" in data) "clef" else "jev"

    /** Task grants for a data set; a LAN camera needs lan_camera instead of camera. */
    fun grantsFor(data: List<String>, camera: String?): Set<String> = data.mapNotNull { element ->
        if (element == "camera" && camera != null && camera.startsWith("lan:"))
            "lan_camera"
        else
            ELEMENTS[element]
    }.toSet()

    /** Parses a watch request and checks that every condition can be evaluated, so a bad watch is a
     * fixable [Bad] error. */
    fun parse(request: JSONObject, validateFlow: (String, String) -> Unit, validateEndpoint: (JSONObject, String) -> Unit): Spec {
        // All validation below runs on expanded.body. expanded.id later becomes Spec.situation.
        val expanded = Situations.expand(request)
        val obj = expanded.body
        val known = setOf(
            "label", "question", "questions", "callback_when", "min_probability", "data",
            "interval_s", "window", "min_readings", "expires_in_s", "repeat", "cooldown_s",
            "callback_url", "context", "model", "camera", "local", "max_paid_per_hour",
            "tally", "rules", "sound", "situation", "people", "start_paused",
            "additional_cameras",
        )
        // The first unknown field aborts parsing. The error lists every accepted field, sorted.
        obj.keys().asSequence().firstOrNull { it !in known }
            ?.let { throw Bad("$it isn't a watch field. Fields: ${known.sorted().joinToString()}.") }

        // Duplicates are dropped after reading, so ["motion", "motion"] becomes ["motion"]. A
        // non-text element throws.
        val data = when (val raw = obj.opt("data")) {
            null -> DEFAULT_DATA
            is JSONArray -> List(raw.length()) {
                raw.opt(it) as? String ?: throw Bad("data must be a list of names.")
            }
            else -> throw Bad("data must be a list, for example [\"location\", \"motion\"].")
        }.distinct()
        // This catches an explicit empty list, which would otherwise give a watch that reads
        // nothing.
        if (data.isEmpty()) throw Bad("data must name at least one of ${ELEMENTS.keys.joinToString()}.")
        data.firstOrNull { it !in ELEMENTS }?.let {
            throw Bad("$it isn't something a watch can read. Choose from ${ELEMENTS.keys.joinToString()}.")
        }
        val withCamera = "camera" in data
        val withSound = "sound" in data
        // A sound watch is driven by loud sounds, not by interval readings, so sound must be the
        // only element.
        if (withSound && data.size > 1) {
            throw Bad("sound can't be combined with other data: a sound watch is woken by loud sounds, not on an interval. Use data [\"sound\"] alone.")
        }
        // Sound options on a non-sound watch are rejected rather than ignored.
        if (!withSound && obj.has("sound")) throw Bad("sound options go with data [\"sound\"].")
        if (withSound && obj.has("interval_s")) {
            throw Bad("A sound watch has no interval_s: it checks each loud sound the phone hears (at most one every 30 s).")
        }

        // When no model is given, defaultModel picks clef for camera or sound data and jev
        // otherwise. A given model is trimmed and lowercased, so " Clef " becomes "clef".
        val model = when (val raw = obj.opt("model")) {
            null -> defaultModel(data)
            is String -> raw.trim().lowercase()
            else -> throw Bad("model must be one of ${MODELS.joinToString()}.")
        }
        // The model is checked against MODELS only after normalising, so every spelling goes
        // through this one test.
        if (model !in MODELS) throw Bad("model must be one of ${MODELS.joinToString()}.")
        // This check runs after the default is chosen, so a sound watch without a model gets clef
        // and passes.
        if (withSound && model != "clef") {
            throw Bad("A sound watch needs model clef: only Clef listens to audio.")
        }

        val rawQuestion = obj.opt("question")
        val rawQuestions = obj.opt("questions")
        // A tally counts model answers, and model none produces none, so the two can't be
        // combined.
        val withTally = obj.has("tally")
        if (withTally && model == "none") {
            throw Bad("tally counts the model's answers; model none gives none. Pick clef or jev.")
        }
        var question: String? = null
        val questions: JSONObject
        val conditions: List<Condition>
        // Model none leaves questions empty and conditions empty, and rejects every
        // question-related field.
        if (model == "none") {
            if (!withCamera) {
                throw Bad(
                    "model none (local only) needs camera in data: without a paid model only the free photo change check can call you back.")
            }
            if (rawQuestion != null || rawQuestions != null || obj.has("callback_when") || obj.has("min_probability")) {
                throw Bad(
                    "model none asks no model, so it takes no question: you're called back when the picture changes. Pick clef or jev to ask a question.")
            }
            questions = JSONObject()
            conditions = emptyList()
        } else {
            // This is true when both fields are missing or both are present. Exactly one of
            // question and questions must be sent.
            if ((rawQuestion == null) == (rawQuestions == null)) {
                throw Bad(
                    "Send question (a yes/no question in words), questions (typed questions with callback_when) or situation (a common picture situation, GET /v1/situations), just one.")
            }
            // The single-question path wraps the text as one noul question named match, via
            // simpleQuestions.
            if (rawQuestion != null) {
                val text = (rawQuestion as? String)?.trim()
                if (text.isNullOrEmpty()) {
                    throw Bad("question must be text, for example \"Is the phone on a bicycle?\".")
                }
                if (text.length > 1000) throw Bad("question is over 1000 characters.")
                if (obj.has("callback_when")) {
                    throw Bad(
                        "callback_when goes with questions. With question, use min_probability (default 0.8).")
                }
                // Without min_probability the threshold is 0.8, which gives the condition match ≥
                // 0.8.
                val minProbability = prob(obj, "min_probability", 0.8)
                question = text
                questions = simpleQuestions(text)
                // With a tally and no min_probability, a bare question only counts.
                conditions = if (withTally && !obj.has("min_probability")) {
                    emptyList()
                } else {
                    listOf(Condition("match", null, 0.0, min = minProbability, max = null))
                }
            } else {
                // min_probability only applies to the single match question, so it is rejected on
                // the typed-questions path.
                if (obj.has("min_probability")) {
                    throw Bad(
                        "min_probability goes with question. With questions, put min (or min_confidence) in callback_when.")
                }
                val set = rawQuestions as? JSONObject
                    ?: throw Bad("questions must be an object: {id: {type, instructions, criteria?}}.")
                // A questions object with no entries, or with more than 10, is rejected before any
                // id is read.
                if (set.length() == 0 || set.length() > 10) throw Bad("questions must hold 1-10 questions.")
                val keys = set.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    if (!ID.matches(id)) throw Bad("Question id $id must be 1-40 letters, digits, - or _.")
                    // Each entry must be an object with a non-blank type and instructions of
                    // 1–1000 characters. The content of type is not checked further here.
                    val question = set.optJSONObject(id)
                        ?: throw Bad("questions.$id must be an object {type, instructions, criteria?}.")
                    if (question.optString("type").isBlank()) {
                        throw Bad("questions.$id needs a type (choice, noul, ...).")
                    }
                    val instructions = question.opt("instructions") as? String
                    if (instructions.isNullOrBlank()) throw Bad("questions.$id needs instructions.")
                    if (instructions.length > 1000) {
                        throw Bad("questions.$id.instructions is over 1000 characters.")
                    }
                }
                questions = set
                // callback_when is required unless a tally is present. With a tally and no
                // callback_when, the conditions list stays empty.
                val whenRaw = obj.opt("callback_when")
                if (whenRaw != null) {
                    conditions = conditions(whenRaw, questions)
                } else if (withTally) {
                    conditions = emptyList()
                } else {
                    throw Bad(
                        "questions needs callback_when: the answer that should call you back (or a tally, to count answers on the phone).")
                }
            }
        }

        // This reads local.change_check directly, before local() validates it. Here a missing or
        // non-Boolean value counts as on, and local() later rejects a non-Boolean value. When the
        // change check is on for a tally camera watch, the interval floor drops from 30 to 10 s.
        val changeCheckOn = withTally && withCamera
                && ((obj.optJSONObject("local")?.opt("change_check") as? Boolean) ?: true)
        // This turns a too-small interval into a specific message before readInt can give its
        // generic range error. toInt truncates, so 29.5 also fails this test.
        if (withTally && withCamera && !changeCheckOn) {
            val asked = obj.opt("interval_s") as? Number
            if (asked != null && asked.toInt() < 30) {
                throw Bad("interval_s under 30 needs the free change check on (local.change_check true).")
            }
        }
        // A sound watch has no cadence; its interval is the 30 s minimum between checks.
        val interval = if (withSound) 30 else readInt(obj, "interval_s", 60,
            if (changeCheckOn) 10 else 30, 3600)
        // A lone photo or a sound needs no history.
        val single = data == listOf("camera") || withSound
        // A lone camera or sound watch defaults to window 1 and min_readings 1. Other watches
        // default to window 5 with min_readings 3. Given window 2, min_readings defaults to
        // minOf(3, 2) = 2 and may not exceed 2.
        val window = readInt(obj, "window", if (single) 1 else 5, 1, 20)
        val minReadings = readInt(obj, "min_readings", if (single) 1 else minOf(3, window), 1, window)
        // A tally watch runs for 30 days by default (up to 90), others for 2 hours (up to a day).
        val expires = if (withTally) {
            // The lower bound is the interval, so a watch can never expire before its first
            // reading. For example, interval 600 with expires_in_s 300 throws.
            readInt(obj, "expires_in_s", 30 * 86400, interval, 90 * 86400)
        } else {
            readInt(obj, "expires_in_s", 7200, interval, 86400)
        }

        // An explicit JSON null counts the same as leaving people out.
        val withPeople = obj.has("people") && !obj.isNull("people")
        if (withPeople && (model != "none" || !withCamera)) {
            throw Bad(
                "people works on a model none camera watch: it looks for faces when the free change check sees the picture change. Use data [\"camera\"] and model none.")
        }
        // Tally and people watches keep running by default. All others end on their first match
        // unless repeat is true.
        val repeatDefault = withTally || withPeople
        val repeat = when (val raw = obj.opt("repeat")) {
            null -> repeatDefault
            is Boolean -> raw
            else -> throw Bad("repeat must be true or false.")
        }
        if (withPeople && !repeat) {
            throw Bad(
                "A people watch keeps looking each time the picture changes, so it can't end on its first change: leave repeat out (or true).")
        }
        // A tally watch with no conditions has nothing to match, so repeat false is allowed there.
        if (withTally && !repeat && conditions.isNotEmpty()) {
            throw Bad(
                "A tally watch keeps counting, so it can't end on its first match: leave repeat out (or true).")
        }
        // cooldown_s only makes sense between repeated callbacks, so a one-shot watch rejects it.
        if (!repeat && obj.has("cooldown_s")) throw Bad("cooldown_s goes with repeat: true.")
        // The default is at least 600 s and the minimum at least 60 s, and both grow with the
        // interval. Interval 60 gives default 600 and minimum 60; interval 900 gives default 900
        // and minimum 900.
        val cooldown = readInt(obj, "cooldown_s", maxOf(600, interval), maxOf(60, interval), 86400)

        // The URL is only trimmed, and a blank value becomes null.
        val callbackUrl = when (val raw = obj.opt("callback_url")) {
            null -> null
            is String -> raw.trim().ifEmpty { null }
            else -> throw Bad("callback_url must be a URL.")
        }

        val context = when (val raw = obj.opt("context")) {
            null -> null
            is String -> raw.trim().ifEmpty { null }
            else -> throw Bad("context must be text.")
        }
        // The length is checked after trimming, so surrounding whitespace doesn't count toward the
        // 2000 characters.
        if ((context?.length ?: 0) > 2000) throw Bad("context is over 2000 characters.")

        // The image source is a rear/front id, or an enrolled LAN camera id; a camera watch
        // without a camera field uses the rear camera.
        val camera = when {
            // A camera field is parsed even when camera isn't in data, so a malformed id reports
            // its own error first. The check below then rejects the field.
            obj.has("camera") -> parseCameraId(obj.get("camera"))
            withCamera -> "rear"
            else -> null
        }
        if (camera != null && !withCamera) {
            throw Bad("camera picks which camera; add camera to data to take a photo each reading.")
        }
        // A non-list value, a non-camera watch, a people watch or more than seven ids all throw.
        // The total is therefore at most eight camera sources.
        val additionalCameras = if (obj.has("additional_cameras")) {
            val array = obj.optJSONArray("additional_cameras")
                ?: throw Bad("additional_cameras must be a list of camera ids.")
            if (!withCamera || withPeople || array.length() > 7) {
                throw Bad(
                    "Use additional_cameras with a camera watch, up to seven additional cameras. People watches use one camera.")
            }
            val ids = List(array.length()) { parseCameraId(array.get(it)) }
            // The primary camera may not appear again among the additional ones, and no id may be
            // listed twice.
            if (camera in ids || ids.distinct().size != ids.size) {
                throw Bad("List each camera only once.")
            }
            ids
        } else {
            emptyList()
        }

        // This runs after model and withCamera are known, because local() needs both for its
        // checks.
        val localSettings = local(obj.opt("local"), withCamera, model)

        // Only sound watches get a default cap, 6 per hour. Everything else is uncapped unless the
        // field is given. The 0 passed to readInt is never used, because the key is known to be
        // present.
        val maxPaidPerHour = if (!obj.has("max_paid_per_hour")) {
            // Sound watches default to 6 paid checks an hour.
            if (withSound) 6 else null
        } else {
            if (model == "none") {
                throw Bad("max_paid_per_hour caps paid calls; model none makes none.")
            }
            readInt(obj, "max_paid_per_hour", 0, 1, 240)
        }

        // Without a label, a model none watch gets a fixed name, a single question uses its text,
        // and typed questions use the first question's instructions.
        var label = when (val raw = obj.opt("label")) {
            null -> when {
                model == "none" -> "Picture changes"
                // keys().next() is safe here because the questions path guarantees at least one
                // question.
                question == null -> questions.optJSONObject(questions.keys().next())?.optString("instructions") ?: ""
                else -> question
            }
            !is String -> throw Bad("label must be text.")
            else -> raw.trim()
        }
        // A label over 80 characters is cut to 79 and given an ellipsis, so a 100-character label
        // ends at 80 characters.
        if (label.length > 80) label = label.take(79).trimEnd() + "…"
        // This runs after truncation, so an all-blank label, given or derived, becomes "Watch".
        if (label.isBlank()) label = "Watch"

        // soundOptions runs only for sound watches, which the earlier checks guarantee are data
        // ["sound"] with no other elements.
        val sound = if (withSound) soundOptions(obj.opt("sound")) else null

        val tallyRaw = obj.opt("tally")
        val rulesRaw = obj.opt("rules")
        // For a sound watch this is the reuse time, but at least the interval: reuse 300 gives
        // 300, and reuse 0 gives 30. Other watches use three intervals, at least 60 s: interval 10
        // gives 60, and interval 60 gives 180.
        val recheckAtLeast = sound?.reuseS?.coerceAtLeast(interval) ?: maxOf(interval * 3, 60)
        // tallyRaw and rulesRaw may be null here. The validateEndpoint and validateFlow callbacks
        // from the caller are passed through unchanged.
        val tally = WatchTally.parse(tallyRaw, rulesRaw, questions, interval, validateEndpoint, recheckAtLeast, validateFlow)

        // start_paused defaults to false. Any non-Boolean value throws.
        val startPaused = when (val raw = obj.opt("start_paused")) {
            null -> false
            is Boolean -> raw
            else -> throw Bad("start_paused must be true or false.")
        }
        // people is only parsed once the earlier checks have fixed model none, camera data and
        // repeat true.
        val people = if (withPeople) PeopleRules.parse(obj.opt("people")) else null
        // Every field is already validated at this point. cameraSources is derived inside Spec
        // from camera and additionalCameras.
        return Spec(
            label = label,
            question = question,
            questions = questions,
            conditions = conditions,
            data = data,
            intervalS = interval,
            window = window,
            minReadings = minReadings,
            expiresS = expires,
            repeat = repeat,
            cooldownS = cooldown,
            callbackUrl = callbackUrl,
            context = context,
            model = model,
            camera = camera,
            local = localSettings,
            maxPaidPerHour = maxPaidPerHour,
            tally = tally,
            sound = sound,
            situation = expanded.id,
            people = people,
            startPaused = startPaused,
            additionalCameras = additionalCameras,
        )
    }

    /** Parses an explicit microphone list; the built-in microphone is valid without camera enrolment. */
    fun soundSources(obj: JSONObject?): List<String> {
        // A null object, or one with no sources key, gives the built-in microphone alone, the same
        // as the SoundOptions default.
        if (obj == null || !obj.has("sources")) return listOf("builtin")
        val array = obj.optJSONArray("sources")
            ?: throw Bad("sound.sources must be a list of microphone ids")
        // The list length is capped at five here. The four-LAN rule is enforced after the entries
        // are read.
        if (array.length() > 5) {
            throw Bad("Choose at most four camera microphones and the built-in microphone.")
        }
        val sources = List(array.length()) {
            val source = array.opt(it) as? String ?: throw Bad("Microphone ids must be strings.")
            if (source != "builtin" && !Regex("lan:[a-zA-Z0-9-]{1,60}").matches(source)) {
                throw Bad("Use builtin or an enrolled LAN camera id.")
            }
            source
        }
        // Duplicates are found by comparing the list with its distinct form. For example,
        // ["builtin", "lan:a", "lan:b", "lan:c", "lan:d"] passes, while five LAN ids fail.
        if (sources.distinct() != sources || sources.count { it != "builtin" } > 4) {
            throw Bad("Choose up to four different LAN microphones.")
        }
        return sources
    }

    /** One yes/no question compiles to one noul question named match. */
    fun simpleQuestions(question: String): JSONObject = JSONObject().put(
        "match", JSONObject()
            .put("type", "noul")
            .put(
                "instructions",
                "$question Judge from the phone readings in the state (oldest first, newest last) " +
                    "and the photo, if there is one: how likely is it that this is true now?")
    )

    /** [field] names the conditions in errors; callback_when takes one condition or a list of 1-5,
     * any other field exactly one condition. */
    internal fun conditions(raw: Any, questions: JSONObject, field: String = "callback_when"): List<Condition> {
        // callback_when accepts a list; any other field name takes a single object, and where then
        // omits the index.
        val single = field != "callback_when"
        // A lone object becomes a one-item list, so both forms share the checks below.
        val items = when (raw) {
            is JSONObject -> listOf(raw)
            is JSONArray -> if (single) {
                throw Bad("$field must be one condition object.")
            } else {
                List(raw.length()) { raw.optJSONObject(it) ?: throw Bad("$field[$it] must be an object.") }
            }
            else -> throw Bad(
                if (single)
                    "$field must be a condition {answer, min?, max?} or {answer, choice, min_confidence?}."
                else "$field must be a condition or a list of 1-5 (all must hold).")
        }
        // This catches an empty or over-long list; a lone object always passes with size 1.
        if (items.isEmpty() || items.size > 5) {
            throw Bad("$field must be 1-5 conditions (all must hold).")
        }
        return items.mapIndexed { index, item ->
            val where = if (single) field else "$field[$index]"
            // Unknown keys are rejected per item, and the error names the indexed location, such
            // as callback_when[2].
            item.keys().asSequence()
                .firstOrNull { it !in setOf("answer", "choice", "min_confidence", "min", "max") }
                ?.let { throw Bad("$where.$it isn't a condition field (answer, choice, min_confidence, min, max).") }
            val answer = item.opt("answer") as? String
                ?: throw Bad("$where.answer must name one of your questions.")
            // answer must name a key of questions. On the single-question path, that key is only
            // match.
            val question = questions.optJSONObject(answer)
                ?: throw Bad("$where.answer must name one of your questions.")
            if (item.has("choice")) {
                val choice = (item.opt("choice") as? String)?.takeIf { it.isNotEmpty() }
                    ?: throw Bad("$where.choice must be text.")
                if (item.has("min") || item.has("max")) {
                    throw Bad(
                        "$where: use min_confidence with choice; min and max are for probability (noul) answers.")
                }
                // Choice values are only checked when the question defines criteria; without
                // criteria any non-empty choice is accepted.
                question.optJSONObject("criteria")?.let { criteria ->
                    if (!criteria.has(choice)) {
                        throw Bad(
                            "$where.choice $choice isn't one of $answer's options (${criteria.keys().asSequence().joinToString()}).")
                    }
                }
                // A choice condition has min_confidence 0.8 by default and leaves min and max
                // null.
                Condition(answer, choice, prob(item, "min_confidence", 0.8, where), null, null)
            } else {
                if (item.has("min_confidence")) throw Bad("$where.min_confidence needs a choice.")
                // A probability condition needs at least one bound. The one it leaves out stays
                // null.
                if (!item.has("min") && !item.has("max")) {
                    throw Bad("$where needs choice (with min_confidence) or min / max for a probability.")
                }
                val min = if (item.has("min")) prob(item, "min", 0.0, where) else null
                val max = if (item.has("max")) prob(item, "max", 1.0, where) else null
                // Contradictory bounds are rejected, for example min 0.7 with max 0.3. Equal
                // bounds are allowed.
                if (min != null && max != null && min > max) throw Bad("$where: min is above max.")
                Condition(answer, null, 0.0, min, max)
            }
        }
    }

}
