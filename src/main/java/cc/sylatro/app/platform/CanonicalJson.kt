/*
 * Serializes JSON with sorted object keys and hashes that text with SHA-256. Equal content
 * therefore gets the same lowercase hex digest whatever its key order.
 */
package cc.sylatro.app.platform

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object CanonicalJson {
    fun digest(value: JSONObject): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(canonical(value).toByteArray())
        // Each byte becomes two hex digits, giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Object keys are sorted so equal content always serializes to the same text.
    fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            JSONObject.quote(it) + ":" + canonical(value.get(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        // Kotlin null and JSON null both render as null.
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
