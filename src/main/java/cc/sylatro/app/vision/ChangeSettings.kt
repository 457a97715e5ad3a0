/*
 * Holds the device-vision settings as an immutable value with defaults. sensitivity names one of
 * the PRESETS entries, which the linked map keeps in low, normal, high order for the picker.
 */
package cc.sylatro.app.vision

/** What the phone does with vision on the device. */
data class ChangeSettings(
    val enabled: Boolean = true,
    /** Which of the [PRESETS] decides what "changed enough to re-describe" means. */
    val sensitivity: String = "normal",
    val learnNoise: Boolean = true,
    /** How long a description may be reused for a scene. */
    val maxReuseMs: Long = 5 * 60_000L,
) {
    companion object {
        /** The three picker choices. */
        val PRESETS = linkedMapOf(
            "low" to Pair(35, 0.050),
            "normal" to Pair(25, 0.025),
            "high" to Pair(15, 0.010),
        )
    }
}
