package cc.sylatro.app.api

/** An error reply: the [http] status, a machine-readable [code] and per-error [extra] hints. */
class ApiError(
    private val http: Int,
    private val code: String,
    message: String,
    private val extra: Map<String, Any> = emptyMap(),
) : Exception(message)
