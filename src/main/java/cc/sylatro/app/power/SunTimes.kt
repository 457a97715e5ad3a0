/*
 * Phrases a sunrise or sunset rule from its trigger and signed offset in minutes. Any trigger
 * other than "sunrise" reads as sunset, and a negative offset is shown as its positive value with
 * "before".
 */
package cc.sylatro.app.power

/** The sky events a rule can be. `minutes` is negative for "minutes BEFORE sunrise". */
object SunTimes {

    val ONS = listOf("sunrise", "sunset")

    /** "At sunrise", "30 minutes before sunset", "15 minutes after sunrise". */
    fun words(on: String, minutes: Int): String {
        val sky = if (on == "sunrise") "sunrise" else "sunset"
        return when {
            minutes == 0 -> "At $sky"
            minutes < 0 -> "${-minutes} minutes before $sky"
            else -> "$minutes minutes after $sky"
        }
    }
}
