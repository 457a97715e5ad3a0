/*
 * Validates the "people" object of a watch request and turns it into Options. Unknown keys are
 * rejected first. Each present value is then checked against a fixed range, and absent keys take a
 * default. Any failure surfaces as WatchRules.Bad, with a message that names the key and its
 * allowed range.
 */
package cc.sylatro.app.watch

import org.json.JSONObject

/**
 * Options for a people watch, parsed and range-checked from the "people" object of a watch request.
 */
object PeopleRules {
    data class Options(
        val burst: Int,
        val burstGapMs: Int,
        val batteryFloor: Int,
        val maxBurstsPerHour: Int,
        // Smallest share of the photo the biggest face has to cover.
        val minFaceShare: Double
    )

    data class Pt(val x: Double, val y: Double)

    private val MESSY_LABELS = setOf("messy", "dirty")

    // Five-point face landmark template (eyes, nose tip, mouth corners) for a 112×112 face crop.
    private val ARCFACE_112 = listOf(
        Pt(38.2946, 51.6963),
        Pt(73.5318, 51.5014),
        Pt(56.0252, 71.7366),
        Pt(41.5493, 92.3655),
        Pt(70.7299, 92.2041)
    )

    @Throws(WatchRules.Bad::class)
    fun parse(o: Any?): Options {
        val p = o as? JSONObject
            ?: throw WatchRules.Bad("people must be an object, e.g. {\"burst\": 3, \"battery_floor\": 50}.")
        val allowed = setOf("burst", "burst_gap_ms", "battery_floor", "max_bursts_per_hour", "min_face_share")
        /**
         * Only the first unknown key is reported, and this check runs before any value is read.
         */
        p.keys().asSequence().firstOrNull { it !in allowed }?.let {
            throw WatchRules.Bad("people.$it isn't a people option (${allowed.joinToString()}).")
        }
        /**
         * Absent keys return the default. A present value that is not a Number, such as a string
         * or JSON null, fails the cast and throws. A fractional value like 2.5 differs from its
         * floor and throws, and so does NaN. So burst 7 is rejected because it is over 5.
         */
        fun num(key: String, default: Int, min: Int, max: Int): Int {
            if (!p.has(key)) return default
            val n = (p.opt(key) as? Number)?.toDouble()
            if (n == null || n != kotlin.math.floor(n) || n < min || n > max)
                throw WatchRules.Bad("people.$key must be a whole number from $min to $max.")
            // The range check has already passed, so the conversion keeps the exact value.
            return n.toInt()
        }
        // min_face_share is a fraction rather than a whole number, allowed from 0.005 to 0.5.
        val share = if (p.has("min_face_share")) {
            val n = (p.opt("min_face_share") as? Number)?.toDouble()
            // NaN is tested on its own because every comparison with NaN is false and would
            // otherwise let it through. When the key is absent the default is 0.01.
            if (n == null || n.isNaN() || n < 0.005 || n > 0.5)
                throw WatchRules.Bad("people.min_face_share must be a number from 0.005 to 0.5.")
            n
        } else 0.01
        return Options(
            burst = num("burst", 3, 1, 5),
            burstGapMs = num("burst_gap_ms", 800, 300, 3000),
            batteryFloor = num("battery_floor", 50, 0, 100),
            maxBurstsPerHour = num("max_bursts_per_hour", 20, 1, 60),
            minFaceShare = share
        )
    }
}
