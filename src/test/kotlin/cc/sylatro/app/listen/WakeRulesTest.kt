/*
 * Checks WakeRules.problem, which returns null for an acceptable wake word and otherwise one
 * message naming the first problem found. The helper always passes the same single existing word,
 * an agent check that accepts only helper, and an optional dictionary check that defaults to null.
 */
package cc.sylatro.app.listen

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WakeRulesTest {
    private val existing = listOf(WakeWord("Hey, Bridget!", "helper"))

    private fun problem(phrase: String, agent: String = "helper", isKnown: ((String) -> Boolean)? = null) =
        WakeRules.problem(existing, WakeWord(phrase, agent), { it == "helper" }, isKnown)

    @Test
    fun `a fresh phrase passes and each problem gets its own message`() {
        assertNull(problem("Good morning, Bridget"))
        // heyday passes even though it begins with the letters of the existing word's first word,
        // so overlap is judged on whole words.
        assertNull(problem("heyday"))
        // Case and punctuation are dropped before comparing, and the message quotes the phrase in
        // that lowered, stripped form.
        assertEquals("\"hey bridget\" is already a wake word.", problem("HEY bridget"))
        // A phrase that is a word-prefix of an existing one overlaps it, and so does one that has
        // the existing phrase as its prefix, as the next line shows.
        assertEquals("\"hey\" overlaps another wake word; make them start differently.", problem("hey"))
        assertEquals("\"hey bridget now\" overlaps another wake word; make them start differently.", problem("Hey Bridget now"))
        assertEquals("Keep it to four words or fewer.", problem("one two three four five"))
        // A phrase of only spaces and punctuation counts as empty.
        assertEquals("Type a wake word.", problem(" ?! "))
        assertEquals("Pick an agent.", problem("lights on", agent = "nobody"))
        // The dictionary check is only consulted when given; here it rejects zorp alone.
        assertEquals("The speech model doesn't know \"zorp\". Try a spelling from the dictionary (\"bridget\", not \"sylatro\").",
            problem("lights zorp", isKnown = { it != "zorp" }))
    }
}
