/*
 * Holds checks for the speaker capability: urlAllowed parses with java.net.URI, answers false when
 * parsing fails, and accepts only https with a host, no userinfo and no explicit port other than
 * 443.
 */
package cc.sylatro.app.capability

import java.net.URI

/** Pure seams of the `speaker` capability. */
object SpeakerRules {

    private val REPLACE = setOf("after_current", "now", "queue")

    /**
     * Whether a URL is a safe https destination: a non-empty host, no
     * userinfo, and no port other than 443.
     */
    fun urlAllowed(url: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        val h = u.host
        return u.scheme.equals("https", true) && !h.isNullOrEmpty() &&
            u.userInfo == null && (u.port == -1 || u.port == 443)
    }

}
