/*
 * Turns a watch request that names a situation into a full camera watch request. expand accepts
 * "situation" as a library id, as free words, or as an object. It validates that value and
 * resolves a Situation from LIBRARY through byId, or builds one from the words. It then writes a
 * copy of the request with data, interval, label, questions, tally and, for alerting situations, a
 * notice rule. A request without "situation" is returned untouched.
 */
package cc.sylatro.app.watch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Situations: ready-made camera questions a watch can name instead of writing its own, or the
 * user's own words turned into one.
 */
object Situations {
    /**
     * min is the probability the tally needs. intervalS is the default capture interval in
     * seconds. gapS is the least tally gap in seconds. alert decides whether a notice rule is
     * added.
     */
    class Situation(
        val id: String,
        val title: String,
        val question: String,
        val min: Double,
        val intervalS: Int,
        val gapS: Int,
        val alert: Boolean,
        /** A question that must also hold for a frame to be counted. */
        val subject: String? = null,
        val examples: String = ""
    )

    /**
     * A bare string matching this is taken as an id, so an id-like word missing from the library
     * fails with the library list rather than becoming a description.
     */
    private val ID_LIKE = Regex("^[a-z0-9_]{1,40}$")

    private val LIBRARY = listOf(
        Situation("dog_licking_itself", "Dog licking itself",
            "Is the dog licking its own genitals or groin (not just grooming a paw or its fur)?",
            0.7, 20, 60,
            alert = false,
            subject = "Is a dog visible?"),
        Situation("dog_scratching", "Dog scratching",
            "Is the dog scratching itself with a paw, or rubbing itself against something to scratch?",
            0.7, 20, 60,
            alert = false,
            subject = "Is a dog visible?"),
        Situation("dog_on_couch", "Dog on the couch",
            "Is a dog on the couch, sofa or bed (on the furniture, not on the floor next to it)?",
            0.75, 60, 600,
            alert = false),
        Situation("cat_on_counter", "Cat on the counter",
            "Is a cat on a kitchen counter, table or stove top?",
            0.75, 30, 300,
            alert = false),
        Situation("pot_boiling_over", "Pot boiling over",
            "Is a pot or pan on the stove boiling over, with liquid or foam spilling over its rim?",
            0.7, 20, 180,
            alert = true),
        Situation("smoke_in_room", "Smoke in the room",
            "Is there visible smoke or haze in the room, or smoke rising from the stove or an appliance?",
            0.7, 20, 300,
            alert = true),
        Situation("water_on_floor", "Water on the floor",
            "Is there a puddle, spill or standing water on the floor?",
            0.75, 60, 900,
            alert = true),
        Situation("sunlight_in_room", "Sunlight in the room",
            "Is direct sunlight shining into the room, making bright sun patches on the floor, walls or furniture?",
            0.7, 300, 1800,
            alert = false),
        Situation("lights_on", "Lights on",
            "Are the room's lights switched on (lamps or ceiling lights lit)?",
            0.75, 300, 1800,
            alert = false),
        Situation("person_in_view", "Person in view",
            "Is a person visible in the picture?",
            0.75, 30, 300,
            alert = false),
    )

    // Request fields a situation fills in itself.
    private val FILLED = listOf("question", "questions", "min_probability", "tally")

    fun byId(id: String): Situation? = LIBRARY.firstOrNull { it.id == id }

    /**
     * body is the request to use; id and track are null when no situation was named.
     */
    class Expanded(val body: JSONObject, val id: String?, val track: String?)

    /**
     * Fill a watch request that names a situation. A library id resolves to its entry; anything
     * else is used as the user's own words. A situation sets the questions and the tally itself,
     * so those may not be sent alongside it.
     */
    @Throws(WatchRules.Bad::class)
    fun expand(b: JSONObject): Expanded {
        /**
         * The original object itself is returned, not a copy.
         */
        val raw = b.opt("situation") ?: return Expanded(b, null, null)
        /**
         * Fields the situation writes are refused up front, before the situation value is even
         * parsed.
         */
        FILLED.firstOrNull { b.has(it) }?.let {
            throw WatchRules.Bad("situation already sets the question and the tally, so leave $it out (or send question without situation for your own).")
        }
        val s = when (raw) {
            is String -> raw.trim().let { word ->
                if (word.isEmpty())
                    throw WatchRules.Bad("situation must be a library id or words, e.g. \"pot_boiling_over\".")
                // For example, "pot_boiling_over" becomes an id. "the cat is out" contains spaces
                // and becomes a description. "cat_out" is id-like, so it becomes an id and then
                // fails the library lookup.
                if (byId(word) == null && !ID_LIKE.matches(word)) JSONObject().put("describe", word)
                else JSONObject().put("id", word)
            }
            is JSONObject -> raw
            else -> throw WatchRules.Bad("situation must be a library id, your own words, or {id | describe, alert?, min?}.")
        }
        s.keys().asSequence()
            .firstOrNull { it !in setOf("id", "describe", "alert", "min", "count_only_while") }
            ?.let {
                throw WatchRules.Bad("situation.$it isn't a situation option (id, describe, alert, min, count_only_while).")
            }
        /**
         * Exactly one of id and describe is required; both or neither throw.
         */
        if (s.has("id") == s.has("describe"))
            throw WatchRules.Bad("situation needs id (one of ${LIBRARY.joinToString { it.id }}) or describe (your own words), not both.")

        val situation = if (s.has("id")) {
            // A non-string id becomes an empty string, which no library entry has, so it throws.
            val id = (s.opt("id") as? String)?.trim() ?: ""
            byId(id) ?: throw WatchRules.Bad("$id isn't a situation in the library: ${LIBRARY.joinToString { it.id }}. Or describe it in words: {\"describe\": \"...\"}.")
        } else {
            // Trailing punctuation is stripped so the question ends with a single "?": "the cat is
            // on the counter?" gives "Does the photo show this: the cat is on the counter?".
            val words = (s.opt("describe") as? String)?.trim()?.trimEnd('.', '?', '!')?.takeIf { it.isNotEmpty() }
                ?: throw WatchRules.Bad("situation.describe must be words, e.g. \"the cat is on the kitchen counter\".")
            if (words.length > 300) throw WatchRules.Bad("situation.describe is over 300 characters.")
            // The title is the words capitalised and cut to 80 characters. Described situations
            // use threshold 0.7, a 20 s interval, a 120 s gap and no alert.
            Situation("situation", words.replaceFirstChar { it.uppercase() }.take(80),
                "Does the photo show this: $words?",
                0.7, 20, 120,
                alert = false)
        }

        val alert = when (val v = s.opt("alert")) {
            null -> situation.alert
            is Boolean -> v
            else -> throw WatchRules.Bad("situation.alert must be true or false.")
        }
        /**
         * The range is inclusive. NaN falls outside it and throws.
         */
        val min = when (val v = s.opt("min")) {
            null -> situation.min
            is Number -> v.toDouble().takeIf { it in 0.0..1.0 }
                ?: throw WatchRules.Bad("situation.min must be 0-1.")
            else -> throw WatchRules.Bad("situation.min must be a number 0-1.")
        }
        /**
         * A blank string yields null, which drops a library entry's own subject question as well.
         */
        val subject = when (val v = s.opt("count_only_while")) {
            null -> situation.subject
            is String -> v.trim().takeIf { it.isNotEmpty() }?.also {
                if (it.length > 300) throw WatchRules.Bad("situation.count_only_while is over 300 characters.")
            }
            else -> throw WatchRules.Bad("situation.count_only_while must be a question in words, e.g. \"Is a dog visible?\".")
        }

        /**
         * The copy goes through text so edits never reach the caller's object.
         */
        val body = JSONObject(b.toString()).apply { remove("situation") }
        /**
         * data must be absent, in which case it is set to ["camera"], or exactly ["camera"].
         */
        when (val data = body.opt("data")) {
            null -> body.put("data", JSONArray().put("camera"))
            is JSONArray -> if (data.length() != 1 || data.opt(0) != "camera")
                throw WatchRules.Bad("A situation is seen on a camera: leave data out (or [\"camera\"]).")
            else -> throw WatchRules.Bad("A situation is seen on a camera: leave data out (or [\"camera\"]).")
        }
        /**
         * Values the caller sent win over the situation's defaults.
         */
        if (!body.has("interval_s")) body.put("interval_s", situation.intervalS)
        if (!body.has("label")) body.put("label", situation.title)

        /**
         * The track name doubles as the key of the main question and the tally's track.
         */
        val track = if (situation.id.length <= 40) situation.id else "situation"
        val questions = JSONObject().put(track,
            JSONObject().put("type", "noul")
                .put("instructions", situation.question
                    + " Judge from the newest photo: how likely is it that this is happening in it now?"))
        /**
         * The subject question is asked under the fixed key "subject_visible", which the tally's
         * "seen" condition refers to.
         */
        if (subject != null) {
            questions.put("subject_visible",
                JSONObject().put("type", "noul")
                    .put("instructions", "$subject Judge from the newest photo: how likely is it?"))
        }
        body.put("questions", questions)
        /**
         * gap_s is the larger of gapS and three intervals, capped at 21600. For dog_on_couch (gap
         * 600, interval 60): 3×60=180, so the gap is 600. With interval_s 300, 3×300=900, so the
         * gap is 900.
         */
        body.put("tally", JSONObject().put("track", track).put("min", min)
            .put("gap_s", maxOf(situation.gapS, body.optInt("interval_s", situation.intervalS) * 3).coerceAtMost(21600))
            .also {
                // Frames count only while subject_visible is at least 0.6.
                if (subject != null) it.put("seen", JSONObject().put("answer", "subject_visible").put("min", 0.6))
            })
        /**
         * The rule is added only when the caller sent no rules. It fires on one tally within 120
         * s. Its cooldown is at least 300 s, so pot_boiling_over (gap 180) gets 300.
         */
        if (alert && !body.has("rules")) {
            body.put("rules", JSONArray().put(
                JSONObject().put("id", "alert")
                    .put("when", JSONObject().put("at_least", 1).put("of", track).put("within_s", 120))
                    .put("cooldown_s", maxOf(situation.gapS, 300))
                    .put("do", JSONObject().put("method", "POST").put("path", "/v1/interactions")
                        .put("body", JSONObject().put("kind", "notice").put("title", situation.title)
                            .put("text", "Seen on the camera just now.").put("priority", "urgent")))))
        }
        return Expanded(body, situation.id, track)
    }
}
