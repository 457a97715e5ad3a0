/*
 * Holds the sensitivities a sound watch may pick, from the quietest sound that wakes it to the
 * loudest.
 */
package cc.sylatro.app.sound

/** The rules a sound watch's options follow. */
object SoundRules {
    /** How loud a sound must be to wake a sound watch. */
    val SENSITIVITIES = listOf("quiet", "normal", "loud")
}
