/*
 * Validates text that cards send back. parseRespond caps the size, then runs the depth scan to
 * reject deep nesting and stray barewords before any parsing. It then parses one value with
 * org.json's JSONTokener and rejects that tokener's lenient forms. CardActions.parse relies on it
 * to read call frames.
 */
package cc.sylatro.app.interact

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Validation rules for card content and the values cards send back.
 */
object CardRules {

    private val CSP_REQUIRED = listOf(
        "default-src 'none'", "img-src data:", "style-src 'unsafe-inline'", "script-src 'unsafe-inline'",
    )
    private val FORBIDDEN_DATA = listOf(
        "data:text/html", "data:image/svg", "data:application/", "data:text/xml",
        "data:text/javascript", "data:text/ecmascript", "data:multipart/",
    )
    private val FORBIDDEN_TAGS = listOf(
        "<iframe", "<frame", "<object", "<embed", "<portal", "<base", "<applet",
    )
    /**
     * These are the only letters allowed outside strings: the three literals plus the exponent
     * mark, so 1e5 and -2E3 pass the scan.
     */
    private val JSON_WORDS = setOf("true", "false", "null", "e", "E")

    /**
     * Validate a respond() value as strict, bounded JSON: at most 16 KB,
     * nesting at most 64 deep, a single value with nothing after it.
     * Returns the parsed value, or null when it fails.
     */
    fun parseRespond(s: String?): Any? {
        // A UTF-8 encoding is never shorter than the character count, so over 16384 characters is
        // already over 16384 bytes.
        if (s == null || s.length > 16384) return null // measure before copy
        if (s.toByteArray(Charsets.UTF_8).size > 16384) return null
        val t = s.trim()
        // The depth scan runs before JSONTokener, so a deeply nested frame is rejected without
        // recursive parsing. An Int.MAX_VALUE result from a bad character also fails here.
        if (t.isEmpty() || depth(t) > 64) return null
        return try {
            val parser = JSONTokener(t)
            val v = parser.nextValue()
            // nextClean returns the zero character only at the end of input, so "{} {}" is
            // rejected.
            if (parser.nextClean() != Char.MIN_VALUE) return null // trailing tokens: a framing lie
            // Real JSON starts as it promises: only a declared string may be a
            // string, so letters can't ride in as unquoted one-char tokens.
            if (v is String && t[0] != '"') return null
            // JSONTokener also accepts other spellings of the literals; only
            // the exact JSON words pass.
            if (v is Boolean && t != "true" && t != "false") return null
            if (v == JSONObject.NULL && t != "null") return null
            v
        } catch (_: Exception) { null }
    }

    /**
     * Maximum bracket nesting of [s], skipping string contents. Returns
     * Int.MAX_VALUE when it holds a bareword other than a JSON literal or an
     * exponent mark, or a character JSON doesn't allow outside strings.
     */
    fun depth(s: String): Int {
        var d = 0; var max = 0; var inStr = false; var esc = false
        var word = StringBuilder()
        // Each check consumes the buffered word. An empty buffer passes, so punctuation between
        // tokens is accepted.
        fun wordOk(): Boolean { val w = word.toString(); word = StringBuilder(); return w.isEmpty() || w in JSON_WORDS }
        for (c in s) {
            if (inStr) { if (esc) esc = false else if (c == '\\') esc = true else if (c == '"') inStr = false }
            else if (c in 'a'..'z' || c in 'A'..'Z') word.append(c)
            else {
                if (!wordOk()) return Int.MAX_VALUE
                // Example: [1,{"a":2}] reaches depth 2. Closing brackets are not matched against
                // their openers; the parser deals with any imbalance.
                when (c) {
                    '"' -> inStr = true
                    '[', '{' -> if (++d > max) max = d
                    ']', '}' -> d--
                    ',', ':', '-', '+', '.', ' ', '\t', '\n', '\r' -> {}
                    else -> if (c !in '0'..'9') return Int.MAX_VALUE
                }
            }
        }
        // Checks a word left at the end of the input, so a trailing bareword such as tru is
        // caught.
        if (!wordOk()) return Int.MAX_VALUE
        return max
    }
}
