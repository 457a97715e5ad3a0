/*
 * Holds the default mode names and the pattern a mode name must match.
 */
package cc.sylatro.app.platform

abstract class Modes {
    companion object {
        val DEFAULTS = listOf("home", "away", "night", "vacation")
        val NAME = Regex("^[a-z][a-z0-9_]{0,23}$")

    }
}
