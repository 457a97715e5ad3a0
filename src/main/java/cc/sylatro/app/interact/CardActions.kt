/*
 * Turns the raw frame a card sends through Sylatro.act into a Call, then finds the endpoint it
 * names. parse checks the byte size, then strict JSON through CardRules.parseRespond, then
 * normalizes path, body, method and query. match takes the resulting Call and the served endpoint
 * list and returns the first spec whose method and segments fit, along with its path parameters.
 * Every rejection throws Refused with a stable code such as invalid_parameter or not_found, so
 * callers catch a single exception type.
 */
package cc.sylatro.app.interact

import cc.sylatro.app.api.EndpointSpec
import org.json.JSONObject

/**
 * Sylatro.act's wire: parse a card's call frame and match it against the
 * served guide's endpoints.
 */
object CardActions {

    /** A parsed card call. */
    data class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JSONObject,
    )

    /** A wire refusal: a stable code and its wording. */
    class Refused(val code: String, message: String) : Exception(message)

    /**
     * Returns Nothing, so a call can end a branch or stand on the right of an elvis expression.
     */
    private fun refuse(code: String, message: String): Nothing =
        throw Refused(code, message)

    /**
     * Parse the card's raw call frame: the byte cap first, then the JSON
     * object and its path, body, method and query.
     */
    fun parse(raw: String?): Call {
        /**
         * Measured in UTF-8 bytes. A null frame counts as zero bytes and is refused later as
         * invalid_parameter. Example: 20000 bytes gives (20000 + 1023) / 1024 = 20 KB in the
         * message.
         */
        val size = (raw ?: "").toByteArray(Charsets.UTF_8).size
        if (size > 16384) refuse(
            "request_too_big",
            // Rounded up, so a request just over the cap never reads as 16 KB.
            "A card's request to the phone is at most 16 KB; this one is ${(size + 1023) / 1024} KB. " +
                "Don't send photo bytes (data_base64): take the photo with store: [\"memory\"] " +
                "and send its capture_id, or send a gallery_id.",
        )
        /**
         * A null result (bad JSON, too deep, trailing text) and any top-level value other than an
         * object are both refused here.
         */
        val obj = CardRules.parseRespond(raw) as? JSONObject ?: refuse(
            "invalid_parameter",
            "Sylatro.act needs an object like {method, path, body}.",
        )
        // The path is normalized to sit under /v1/.
        val raw = obj.optString("path", "").trim()
        if (raw.isEmpty()) refuse("invalid_parameter", "Sylatro.act needs a path, e.g. \"/v1/flashlight\".")
        // Query strings, escapes, fragments and ".." are refused in the path.
        if ('?' in raw || '%' in raw || ".." in raw || '#' in raw)
            refuse("invalid_parameter", "path must be a plain endpoint path; put query values in query.")
        /**
         * Examples: "flashlight", "/flashlight", "v1/flashlight" and "/v1/flashlight/" all become
         * "/v1/flashlight".
         */
        val path = when {
            raw.startsWith("/v1/") -> raw
            raw.startsWith("v1/") -> "/$raw"
            raw.startsWith("/") -> "/v1$raw"
            else -> "/v1/$raw"
        }.trimEnd('/')
        // An absent or null body is {}.
        val body = when {
            !obj.has("body") || obj.isNull("body") -> JSONObject()
            obj.opt("body") is JSONObject -> obj.optJSONObject("body")
            else -> refuse("invalid_parameter", "body must be an object.")
        }
        // Absent method defaults from the body: a body means POST, none means
        // GET. A declared method is honored on its merits.
        val method = obj.optString("method", "").trim().uppercase().ifEmpty {
            // A body key that is present but null still picks POST, although the body itself
            // becomes {}.
            if (obj.has("body")) "POST" else "GET"
        }
        if (method !in setOf("GET", "POST", "DELETE", "PUT", "PATCH")) {
            refuse("invalid_parameter", "method must be GET, POST, PUT, PATCH or DELETE.")
        }
        // Query travels as a map; absent or null is none.
        val query = LinkedHashMap<String, String>()
        when (val source = obj.opt("query")) {
            null, JSONObject.NULL -> Unit
            is JSONObject -> for (key in source.keys()) {
                // JSONObject stringifies composites and numbers for us;
                // null names an empty value.
                val value = source.get(key)
                query[key] = if (value == JSONObject.NULL) "" else "$value"
            }
            else -> refuse("invalid_parameter", "query must be an object.")
        }
        return Call(method, path, query, body)
    }

    /**
     * Match a call against the served guide's endpoints, returning the
     * endpoint and its path parameters.
     */
    fun match(specs: List<EndpointSpec>, call: Call): Pair<EndpointSpec, Map<String, String>> {
        // Splitting keeps empty segments, so "/v1/a" gives ["", "v1", "a"], and segment counts
        // must match exactly.
        val requestSegments = call.path.split('/')
        for (spec in specs) {
            val specSegments = spec.fullPath.split('/')
            if (spec.method != call.method || specSegments.size != requestSegments.size) continue
            val params = LinkedHashMap<String, String>()
            var ok = true
            for (i in specSegments.indices) {
                val seg = specSegments[i]
                if (seg.startsWith('{')) {
                    // Example: spec /v1/items/{id} against /v1/items/7 yields id=7. If a later
                    // segment fails, these params are discarded. An empty segment can only come
                    // from "//" inside the path.
                    params[seg.trim('{', '}')] = requestSegments[i]
                    // An empty request segment doesn't fill a parameter.
                    if (requestSegments[i].isEmpty()) {
                        ok = false
                        break
                    }
                } else if (seg != requestSegments[i]) {
                    ok = false
                    break
                }
            }
            // The first spec that matches decides the outcome: if it is refused here, later specs
            // are not tried.
            if (ok) {
                // Only authenticated endpoints, and never /mcp, can be called
                // from a card.
                if (!spec.auth || spec.path == "/mcp") {
                    refuse("not_available", "${spec.method} ${spec.fullPath} can't be called from a card.")
                }
                return spec to params
            }
        }
        // Reached only when no spec matches both method and segments.
        refuse("not_found", "No endpoint ${call.method} ${call.path}. GET /v1/guide lists them.")
    }

}
