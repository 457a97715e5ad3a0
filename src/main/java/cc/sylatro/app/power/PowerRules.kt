/*
 * Turns a power rule's trigger and dwell time into the sentence shown for it. words picks the
 * phrase for the trigger, and a private helper rounds the dwell into seconds or whole minutes.
 */
package cc.sylatro.app.power

/**
 * The plain-English words for a PowerRule. Kept apart from the widget: the
 * wording is code with branches, and it should be checkable without standing
 * up the screen.
 */
object PowerRules {

    /**
     * These are the triggers words knows about. Any value other than "unplugged" or "restored"
     * gets the charging wording, just as "plugged" does.
     */
    val ONS = listOf("unplugged", "plugged", "restored")

    /** "30 seconds" for short waits; "10 minutes" once whole minutes read more easily. */
    private fun minutes(seconds: Int): String {
        val m = seconds / 60
        // Waits under a minute stay in seconds. Longer waits that are not whole minutes round to
        // the nearest minute, so 90 seconds gives (90+30)/60 = 2 minutes and 150 gives 3.
        return when {
            seconds < 60 -> "$seconds seconds"
            (seconds + 30) / 60 == 1 -> "1 minute"
            seconds % 60 == 0 -> "$m minutes"
            else -> "${(seconds + 30) / 60} minutes"
        }
    }

    /**
     * "When the phone has been off charge for 2 minutes (a power cut)" - or, with no dwell,
     * simply "When the phone comes off charge" / "When the phone starts charging".
     */
    fun words(on: String, afterSeconds: Int): String {
        val dwell = minutes(afterSeconds)
        return when (on) {
            "unplugged" -> if (afterSeconds == 0) "When the phone comes off charge"
                else "When the phone has been off charge for $dwell (a power cut)"
            "restored" -> if (afterSeconds == 0) "When charging comes back after the phone was off charge"
                else "When power comes back after at least $dwell off charge"
            else -> if (afterSeconds == 0) "When the phone starts charging"
                else "When the phone has been charging for $dwell"
        }
    }
}
