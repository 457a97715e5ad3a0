/*
 * Turns the "actions" object of an applet package into a map of validated Action records, and
 * throws AppletPackage.Bad with a readable message at the first problem. parse checks each id and
 * rejects unknown keys. It reads the interval fields through parseSecs and fills in defaults for
 * min, max, per and priority. A linked map keeps the JSON key order. checkWatches calls parse
 * itself, so a broken actions section fails there too, and then it checks that every watch that
 * names an action points at a key of that map.
 */
package cc.sylatro.app.applets

import org.json.JSONObject

/**
 * Parses and validates the "actions" section of an applet package: named
 * runs with an interval, bounds, a target device and a priority.
 */
object AppletActions {
    data class Action(
        private val id: String,            // the name watches reference
        private val everyS: Int,           // seconds between runs
        private val minS: Int, private val maxS: Int,
        private val per: String,           // phone | camera
        private val priority: Int,         // 0..9; lowest is slowed first
        private val watches: List<Map<String, Any?>> = emptyList(),
        private val declared: Boolean = true,
    )

    /**
     * An id starts with a lowercase letter and is 1 to 32 characters long in total.
     */
    private val ID = Regex("^[a-z][a-z0-9_-]{0,31}\$")
    private val PER = setOf("phone", "camera")
    private val FIELDS = setOf("every", "at_most_every", "min", "max", "per", "priority")
    // Accepted in an action without being refused, but not read yet.
    private val LATER = setOf("capability", "cascade", "mode", "min_quality",
        "when", "clip_s", "bitrate_kbps", "keep_days", "only_with_finding")
    private val ON_DEMAND = setOf("called", "button")

    @Throws(AppletPackage.Bad::class)
    private fun parseSecs(a: JSONObject, id: String, field: String): Int? {
        /**
         * An absent field gives null, so the caller can fall back to another field or to a
         * default.
         */
        if (!a.has(field)) return null
        val n = a.opt(field) as? Number
            ?: throw AppletPackage.Bad("actions.$id.$field must be a number of seconds.")
        val d = n.toDouble()
        /**
         * Allowed values run from 10 to 604800 seconds, and d % 1.0 rejects fractions: 600.0
         * passes but 600.5 throws.
         */
        if (d.isInfinite() || d.isNaN() || d < 10.0 || d > 604800.0 || d % 1.0 != 0.0)
            throw AppletPackage.Bad("actions.$id.$field must be whole seconds from 10 to 604800.")
        return d.toInt()
    }

    @Throws(AppletPackage.Bad::class)
    fun parse(v: Any?): Map<String, Action>? {
        // A missing actions section, or a JSON null, means the package has no actions; it is not
        // an error.
        if (v == null || v == JSONObject.NULL) return null
        val a = v as? JSONObject ?: throw AppletPackage.Bad(
            "actions must be {\"<id>\": {\"every\": 600, \"min\": 300, \"max\": 3600, " +
            "\"per\": \"camera\", \"priority\": 1}}.")
        if (a.length() !in 1..16)
            throw AppletPackage.Bad("actions must name 1-16 actions.")
        val out = linkedMapOf<String, Action>()
        for (id in a.keys().asSequence()) {
            if (!ID.matches(id)) throw AppletPackage.Bad(
                "actions.$id: an action id is a short name (lowercase letters, digits, - " +
                "or _, starting with a letter).")
            val ac = a.opt(id) as? JSONObject ?: throw AppletPackage.Bad(
                "actions.$id must be {every, min, max, per, priority}.")
            (ac.keys().asSequence().firstOrNull { it !in FIELDS && it !in LATER })?.let {
                throw AppletPackage.Bad("actions.$id.$it isn't an action field " +
                    "(${FIELDS.joinToString()}).")
            }
            // When both are present, every wins over at_most_every, and both go through the same
            // range check.
            val every = parseSecs(ac, id, "every") ?: parseSecs(ac, id, "at_most_every")
                ?: throw AppletPackage.Bad("actions.$id needs every (seconds between runs).")
            val min = parseSecs(ac, id, "min") ?: every
            // With every 600, min defaults to 600 and max to 86400. With every 100000, max becomes
            // 100000, so a missing max never breaks the order check below.
            val max = parseSecs(ac, id, "max") ?: maxOf(every, 86400)
            // Catches explicit bounds on the wrong side, such as min 900 with every 600.
            if (min > every || every > max)
                throw AppletPackage.Bad("actions.$id: min ≤ every ≤ max (seconds).")
            val per = ac.optString("per", "phone")
            if (per !in PER) throw AppletPackage.Bad("actions.$id.per must be phone or camera.")
            // An absent priority gives 1. A non-number or a value outside 0..9 throws.
            val priority = ac.opt("priority")?.let {
                val p = (it as? Number)?.toInt()
                if (p == null || p !in 0..9) throw AppletPackage.Bad(
                    "actions.$id.priority must be 0-9 (lowest is slowed first).")
                p
            } ?: 1
            // watches and declared keep their constructor defaults here.
            out[id] = Action(id, every, min, max, per, priority)
        }
        return out
    }

    /** Every watches[].action must name an actions id: validated at load,
     *  so a renamed action is named, not a package that fires into nothing. */
    @Throws(AppletPackage.Bad::class)
    fun checkWatches(d: JSONObject) {
        val actions = parse(d.opt("actions"))
        val watches = d.optJSONObject("processing")?.optJSONArray("watches") ?: return
        for (i in 0 until watches.length()) {
            val w = watches.optJSONObject(i) ?: continue
            // Entries that aren't objects, or that carry no action key, are skipped without error.
            if (!w.has("action")) continue
            val ref = w.opt("action") as? String
                ?: throw AppletPackage.Bad("processing.watches[$i].action must name an action.")
            if (actions == null) throw AppletPackage.Bad(
                "processing.watches[$i].action names $ref, but the package has no actions.")
            if (ref !in actions) throw AppletPackage.Bad(
                "processing.watches[$i].action: $ref isn't in actions " +
                "(${actions.keys.joinToString()}).")
        }
    }
}
