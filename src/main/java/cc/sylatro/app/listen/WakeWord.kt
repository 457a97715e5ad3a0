/*
 * Binds a wake phrase to an agent id, with an optional clip flag.
 */
package cc.sylatro.app.listen

data class WakeWord(
    val phrase: String,
    val agentId: String,
    val sendClip: Boolean = false,
) {
    companion object
}
