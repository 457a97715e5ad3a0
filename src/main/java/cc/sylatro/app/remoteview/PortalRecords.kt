/*
 * Reads an applet's install JSON for its record-screen declaration. kindOf pulls out the record
 * kind only if it fits the pattern, always reports whether the portal comes with the applet, and
 * checkDeclaration returns a readable reason when the declaration is malformed. The two readers go
 * through "ui" first, but checkDeclaration looks up "portal" directly on the object it is given,
 * so it expects the ui object itself.
 */
package cc.sylatro.app.remoteview

import org.json.JSONObject

/**
 * Reading an applet's record-screen declaration - pure, so the rules can be
 * tried without an Android framework.
 *
 * `ui.portal` is how an applet puts itself on the "track" screen:
 * - include "optional" leaves it to the owner; "always" brings it with the applet.
 * - records.kind sorts out WHICH entries are its own; title is its sentence on that screen.
 */
object PortalRecords {

    private val KIND = Regex("^[a-z][a-z_]{0,23}$")
    private val LABEL = Regex("^[a-z0-9_-]{1,40}$")
    private val INCLUDE = setOf("optional", "always")

    /** The applet's record kind, or null when it declares no record screen, or declares it wrong. */
    fun kindOf(install: JSONObject?): String? {
        val kind = install?.optJSONObject("ui")?.optJSONObject("portal")?.optJSONObject("records")
            ?.optString("kind") ?: return null
        // The pattern needs a lowercase letter first and allows at most 24 characters in all, so
        // "workout" passes and "Workout" or a 25-character kind gives null.
        if (!KIND.matches(kind)) return null
        return kind
    }

    /** True when `ui.portal.include` is "always". */
    fun always(install: JSONObject?): Boolean =
        install?.optJSONObject("ui")?.optJSONObject("portal")?.optString("include") == "always"

    /**
     * The reason a declared `ui.portal` is malformed, or null when it is fine.
     * Absent is fine (no record screen).
     */
    fun checkDeclaration(install: JSONObject?): String? {
        val portal = install?.opt("portal") ?: return null
        if (portal !is JSONObject) return "ui.portal must be an object."
        val include = portal.opt("include")
        // include may be left out. When present it must be exactly "optional" or "always", so a
        // non-string value also fails.
        if (include != null && include !in INCLUDE)
            return "ui.portal.include must be \"optional\" (the owner turns the portal on) or \"always\" (it comes with the applet)."
        val records = portal.opt("records") ?: return null
        if (records !is JSONObject) return "ui.portal.records must be an object."
        val kind = records.optString("kind")
        if (!KIND.matches(kind))
            return "ui.portal.records.kind must be 1-24 lowercase letters or _ (for example \"workout\")."
        val title = records.optString("title")
        // A title made only of spaces fails the same way as a missing one.
        if (title.isBlank() || title.length > 40)
            return "ui.portal.records.title is required (40 characters at most)."
        return null
    }

}
