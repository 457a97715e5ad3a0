/*
 * Holds the naming patterns for shipped vision software and a fixed map from each pipeline id to
 * its role. isEngineName applies the engine pattern.
 */
package cc.sylatro.app.vision

/** Naming rules for the vision software the app ships. */
object SoftwareManifest {

    /** Pipeline ids and the role each plays. */
    private val PIPELINES = mapOf(
        "florence2-ovd/1" to "detector",
        "sam-box/1" to "outline",
    )

    private val ID = Regex("^[a-z][a-z0-9.-]{1,63}$")
    /**
     * A lowercase letter followed by 2 to 40 lowercase letters, digits or underscores, so names
     * run 3 to 41 characters: "abc" passes and "ab" does not.
     */
    private val ENGINE = Regex("^[a-z][a-z0-9_]{2,40}$")
    private val VERSION = Regex("^[0-9A-Za-z.+-]{1,32}$")
    private val PATH = Regex("^[a-z0-9.-]+(/[A-Za-z0-9._-]+)+$")
    private val SHA = Regex("^[0-9a-f]{64}$")

    /** True when [s] is a plausible engine handler name. */
    fun isEngineName(s: String): Boolean = ENGINE.matches(s)
}
