/*
 * Checks a proposed wake word against the existing list and returns the first user-facing problem,
 * or null when it passes. Every comparison uses normalized phrases, so case and punctuation never
 * tell two phrases apart.
 */
package cc.sylatro.app.listen

object WakeRules {
    /**
     * Lowercases the phrase, turns anything other than a–z, an apostrophe or a space into a space,
     * and collapses the gaps. For example, "Hey, Bridget!" becomes "hey bridget".
     */
    fun normalize(phrase: String) = phrase.lowercase()
        .replace(Regex("[^a-z' ]"), " ")
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .joinToString(" ")

    /**
     * The trailing spaces make this a whole-word prefix test. "hey bridget" overlaps "hey", but
     * "heyday" does not.
     */
    private fun overlaps(first: String, second: String): Boolean =
        "$first ".startsWith("$second ") || "$second ".startsWith("$first ")

    fun problem(
        existing: List<WakeWord>,
        w: WakeWord,
        agentExists: (String) -> Boolean,
        isKnown: ((String) -> Boolean)? = null,
    ): String? {
        val phrase = normalize(w.phrase)
        val words = phrase.split(' ').filter(String::isNotEmpty)

        if (words.isEmpty()) return "Type a wake word."
        if (words.size > 4) return "Keep it to four words or fewer."
        if (existing.any { normalize(it.phrase) == phrase }) {
            return "\"$phrase\" is already a wake word."
        }
        // Equal phrases also overlap, so the duplicate check above has to run first to keep its
        // own message.
        if (existing.any { overlaps(normalize(it.phrase), phrase) }) {
            return "\"$phrase\" overlaps another wake word; make them start differently."
        }
        if (!agentExists(w.agentId)) return "Pick an agent."
        if (isKnown != null && words.isNotEmpty() && !words.all(isKnown)) {
            val missing = words.filterNot(isKnown)
            return "The speech model doesn't know ${missing.joinToString(", ") { "\"$it\"" }}. Try a " +
                "spelling from the dictionary (\"bridget\", not \"sylatro\")."
        }
        return null
    }
}
