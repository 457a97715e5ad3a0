package cc.sylatro.app.api

import cc.sylatro.app.core.Power

/**
 * One documented endpoint.
 */
data class EndpointSpec(
    val method: String,
    val path: String,
    val capability: String,
    private val summary: String,
    val auth: Boolean = true,
    private val capture: Boolean = false,
    private val idempotent: Boolean = false,
    private val media: Boolean = false,
    private val query: List<Map<String, Any>> = emptyList(),
    private val body: List<Map<String, Any>> = emptyList(),
    private val example: String,
    private val returns: String,
    private val errors: List<Map<String, String>> = emptyList(),
    private val power: Power? = null,
    private val privateFields: Set<String> = emptySet(),
    private val maxBody: Int = 2 * 1024 * 1024,
    private val idempotencyRequired: Boolean = false,
    private val backendIdempotency: Boolean = false,
    private val controlScope: String? = null,
) {
    /** The full path as it's served (every endpoint lives under /v1). */
    val fullPath get() = "/v1$path"
}
