/*
 * Provides JSONObject extensions that read and check request fields, throwing ApiError 422 naming
 * the key on any violation.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError
import org.json.JSONObject

fun JSONObject.text(key: String, max: Int = 4096, fallback: String? = null): String {
    // The fallback applies only when the key is absent. A present non-string value fails, and so
    // does a missing key without a fallback.
    val value = if (!has(key) && fallback != null) fallback else opt(key) as? String
        ?: throw ApiError(422, "invalid_parameter", "$key must be text")
    if (value.length > max) throw ApiError(422, "invalid_parameter", "$key is too long")
    return value
}

fun JSONObject.whole(key: String, default: Int, min: Int, max: Int): Int {
    if (!has(key)) return default
    val number = opt(key)
    // Doubles such as 5.0 are rejected, so only integer JSON values reach the range check.
    if (number !is Int && number !is Long) throw ApiError(422, "invalid_parameter", "$key must be a whole number")
    val value = (number as Number).toLong()
    if (value < min || value > max) throw ApiError(422, "invalid_parameter", "$key must be $min–$max")
    return value.toInt()
}

fun JSONObject.only(vararg keys: String) {
    this.keys().forEach { if (it !in keys) throw ApiError(422, "invalid_parameter", "Unknown field") }
}
