/*
 * Turns a JSON automation manifest into a checked Manifest of Action values, or throws Invalid
 * with a message naming the bad field. parse checks the top level, then builds each entry through
 * action. That step combines whenOf for the schedule and doOf for the effect, then applies the
 * save_as and send_to rules that depend on which Do came back. Once every action is built, parse
 * checks the rules that span actions: ids are unique, after targets exist and are not flows, and
 * after chains have no loops. All times resolve through time() to epoch milliseconds in the
 * manifest's zone, and nothing is kept between calls.
 */
package cc.sylatro.app.schedule

import cc.sylatro.app.api.ApiError
import cc.sylatro.app.platform.FlowSteps
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses and validates an automation manifest: a list of actions, each with
 * a `when` and a `do`. Pure -- no Android types, no clock; the caller passes
 * the zone, the default start time and the checks for URLs, routes and flows.
 */
object ScheduleRules {

    /** Action ids, save_as names and asset names: 1-40 letters, digits, - or _. */
    private val ID = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,39}")

    /** Outbound send_to header names. */
    private val HEADER = Regex("[A-Za-z0-9-]{1,64}")

    /** Headers a send_to may not set. */
    private val BLOCKED_HEADERS = setOf(
        "host", "content-length", "transfer-encoding", "connection", "content-type",
    )

    /** METHOD plus a /v1/ path: the shape of an endpoint call a schedule may make. */
    private val CALL = Regex(
        "(GET|POST|PUT|PATCH|DELETE) (/v1/[A-Za-z0-9/_{}.-]+)")

    /** The convenience forms a schedule may use instead of raw endpoint calls. */
    private val LOCAL_VERBS = listOf("download", "play", "show", "send", "delete")

    /** A workflow id, as a flow action names it. */
    private val FLOW_REF = Regex("[A-Za-z0-9_-]{1,64}")

    /** A failed parse; the message names the field at fault. */
    class Invalid(message: String) : Exception(message)

    /** An ISO-8601 time: with an offset, as an instant, or local in [zone]. */
    fun time(node: Any?, zone: ZoneId, field: String): Long {
        // Anything that is not a string, such as a number, object or null, fails here with the
        // same message as an unparseable string.
        val written = node as? String ?: throw Invalid(
            "$field must be an ISO-8601 time such as 2026-11-02T16:34:00+01:00.",
        )
        // Each runCatching returns from time() on success and swallows the parse exception on
        // failure, so the three forms are tried in order and the first that accepts wins.
        runCatching { return OffsetDateTime.parse(written).toInstant().toEpochMilli() }
        runCatching { return Instant.parse(written).toEpochMilli() }
        runCatching {
            // Only a string with no offset or Z reaches this form, for example
            // "2026-11-02T16:34:00", and it is read as wall-clock time in zone.
            return LocalDateTime.parse(written).atZone(zone).toInstant().toEpochMilli()
        }
        // Reached only when all three parsers have rejected the string.
        throw Invalid(
            "$field must be an ISO-8601 time such as 2026-11-02T16:34:00+01:00.",
        )
    }

    /** A byte blob's SHA-256 as lowercase hex. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /** Stable across parse+serialize round trips: object keys sort recursively. */
    fun digest(o: JSONObject): String = sha256(canonical(o).toByteArray())

    /** Compact JSON with object keys sorted, for digests. */
    fun canonical(node: Any?): String = when (node) {
        is JSONObject -> node.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            // Keys are sorted and quoted, and values are rendered recursively. So
            // {"b":1,"a":[{"d":2,"c":3}]} becomes {"a":[{"c":3,"d":2}],"b":1}, while array order
            // is kept as written.
            JSONObject.quote(it) + ":" + canonical(node.get(it))
        }
        is JSONArray -> (0 until node.length()).joinToString(",", "[", "]") { canonical(node.get(it)) }
        // Kotlin null and JSONObject.NULL both render as null, so either form of a null value
        // hashes the same.
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(node)
        else -> node.toString()
    }

    /**
     * Validates a whole manifest. routeExists and flowProblem return an error message, or null
     * when the target is fine. previous maps action ids to start times and supplies the default
     * start for each action with that id; actions not in it fall back to defaultTime.
     */
    fun parse(
        raw: JSONObject,
        phoneZone: ZoneId,
        defaultTime: Long,
        urlAllowed: (String) -> Boolean,
        routeExists: (method: String, apiPath: String) -> String?,
        flowProblem: (id: String) -> String? = { null },
        previous: JSONObject? = null,
    ): Manifest {
        // The size limit is measured on the re-serialized JSON, not the submitted text, so
        // whitespace and key order in the source do not count toward the 64 KB.
        val bytes = raw.toString().toByteArray().size
        if (bytes > 64 * 1024) throw Invalid("The manifest is limited to 64 KB.")
        only(raw, "timezone", "actions", "version")
        // opt returns the boxed parsed value, and the comparison uses equals, so only an integer 1
        // passes; 1.0 or "1" are rejected.
        if (raw.has("version") && raw.opt("version") != 1) {
            throw Invalid("version must be 1.")
        }
        // An absent or empty timezone falls back to phoneZone. Any name that ZoneId.of rejects is
        // reported as an Invalid.
        val zone = raw.optString("timezone", "").let { name ->
            if (name.isEmpty()) phoneZone
            else runCatching { ZoneId.of(name) }.getOrElse {
                throw Invalid("timezone must be an IANA name such as Europe/Warsaw.")
            }
        }
        val list = raw.optJSONArray("actions")
            ?: throw Invalid("actions is required: a list of {id, when, do}.")
        // Both an empty list and one with more than 100 entries are rejected before any entry is
        // parsed.
        if (list.length() !in 1..100) throw Invalid("Use 1 to 100 actions.")
        val actions = (0 until list.length()).map { index ->
            val node = list.optJSONObject(index)
                ?: throw Invalid("actions[$index] must be an object.")
            // The raw id is used for the lookup before it is validated. A missing id or a missing
            // key yields defaultTime.
            val oldStart = previous?.optLong(node.optString("id"), defaultTime) ?: defaultTime
            try {
                action(node, zone, oldStart, urlAllowed, routeExists, flowProblem)
            } catch (invalid: Invalid) {
                // Errors get the index and id as a prefix, for example actions[2] (water):
                // every_minutes must be ..., with ? when the id is absent.
                throw Invalid("actions[$index] (${node.optString("id", "?")}): ${invalid.message}")
            }
        }
        // Cross-action checks run only after every action parsed, so a field error in any action
        // is reported before a duplicate id.
        val ids = actions.map { it.id }
        // groupBy collects each id's occurrences, and the first id seen more than once is
        // reported.
        ids.groupBy { it }.filterValues { it.size > 1 }.keys.firstOrNull()?.let {
            throw Invalid("Two actions are called \"$it\"; ids must be unique.")
        }
        for (action in actions) {
            (action.whenSpec as? When.After)?.let { after ->
                if (after.action !in ids)
                    throw Invalid("${action.id} runs after \"${after.action}\", which isn't in the manifest.")
                // first cannot throw here, because the previous check just confirmed that the
                // target id is in ids.
                val onFlow = actions.first { it.id == after.action }.action is Do.Flow
                if (onFlow) throw Invalid(
                    "${action.id} can't run after \"${after.action}\": that action starts a flow, " +
                        "and nothing waits for a flow to end. Put the next step in the flow.")
            }
        }
        // Follows each action's after chain and records the ids visited. For example, with a after
        // b and b after a, walk starts as {a}, adds b, then b's spec points back to a, the add
        // fails and a loop is reported. a after a fails on the first step.
        for (action in actions) {
            val walk = mutableSetOf(action.id)
            var next: When? = action.whenSpec
            while (next is When.After) {
                if (!walk.add(next.action))
                    throw Invalid("${action.id} is part of an \"after\" loop.")
                // The earlier loop proved every after target exists, so this first() always finds
                // an action and the walk ends either at a non-after spec or at a repeat.
                next = actions.first { it.id == (next as When.After).action }.whenSpec
            }
        }
        // The digest is taken over the raw input, not the parsed actions, so it changes with any
        // edit to the manifest's JSON content but not with key order.
        return Manifest(zone, actions, digest(raw))
    }

    private fun action(
        node: JSONObject, zone: ZoneId, defaultTime: Long,
        urlAllowed: (String) -> Boolean,
        routeExists: (String, String) -> String?,
        flowProblem: (String) -> String?,
    ): Action {
        // Each action object may use only these six keys; anything else is rejected by name.
        only(node, "id", "name", "when", "do", "save_as", "send_to")
        val id = node.optString("id", "")
        if (!ID.matches(id)) throw Invalid("id must be 1-40 letters, digits, - or _.")
        // The name is trimmed first, so whitespace does not count toward the 120-character limit,
        // and a blank name becomes null.
        val name = node.optString("name", "").trim().ifEmpty { null }
        if (name != null && name.length > 120)
            throw Invalid("name is limited to 120 characters.")

        // when is parsed before do, so a manifest with errors in both reports the schedule error.
        val whenSpec = whenOf(
            node.optJSONObject("when") ?: throw Invalid("when is required."),
            zone, defaultTime,
        )
        val action = doOf(
            node.optJSONObject("do") ?: throw Invalid("do is required."),
            urlAllowed, routeExists, flowProblem,
        )

        // Only a download defaults save_as to its own id; a call keeps no name unless save_as is
        // given.
        var saveAs = node.optString("save_as", "").ifEmpty { null }
        if (saveAs != null) {
            if (!ID.matches(saveAs)) throw Invalid("save_as must be 1-40 letters, digits, - or _.")
        } else if (action is Do.Download) saveAs = id
        // This runs after the download default, so a save_as on play, show, send, delete, flow or
        // step is rejected.
        if (saveAs != null && action !is Do.Call && action !is Do.Download)
            throw Invalid("save_as only applies to call and download.")

        // send_to is parsed only when present as an object; the url must pass the caller's
        // urlAllowed check.
        val sendTo = node.optJSONObject("send_to")?.let {
            only(it, "url", "headers")
            val url = it.optString("url", "")
            if (!urlAllowed(url)) throw Invalid("send_to.url must be a public https:// address.")
            val headers = mutableMapOf<String, String>()
            it.optJSONObject("headers")?.let { map ->
                if (map.length() > 10) throw Invalid("send_to.headers: at most 10.")
                for (name in map.keys()) {
                    // Names are compared in lowercase, so Content-Type and HOST are blocked the
                    // same as their lowercase forms.
                    if (!HEADER.matches(name) || name.lowercase() in BLOCKED_HEADERS)
                        throw Invalid("send_to.headers: \"$name\" isn't allowed.")
                    val value = map.opt(name) as? String
                        ?: throw Invalid("send_to.headers.$name must be text.")
                    // Values over 2048 characters or holding a CR or LF are rejected, so one value
                    // cannot split into extra header lines.
                    if (value.length > 2048 || value.any { c -> c == '\r' || c == '\n' })
                        throw Invalid("send_to.headers.$name is too long or has a line break.")
                    headers[name] = value
                }
            }
            SendTo(url, headers)
        }
        // A send must have send_to; a delete, flow or step must not have one. Other actions may
        // take it optionally.
        if (action is Do.Send && sendTo == null)
            throw Invalid("send needs send_to.")
        if (action is Do.Delete && sendTo != null)
            throw Invalid("delete can't send_to.")
        if ((action is Do.Flow || action is Do.Step) && sendTo != null)
            throw Invalid("send_to doesn't go with ${if (action is Do.Flow) "flow" else "step"}.")

        return Action(id, name, whenSpec, action, saveAs, sendTo, node)
    }

    private fun whenOf(node: JSONObject, zone: ZoneId, defaultTime: Long): When {
        only(node, "at", "times", "start", "every_minutes", "count",
            "until", "daily", "days", "after", "grace_minutes")
        // The default is 10 minutes. The is Int check rejects values that optInt would coerce,
        // such as 10.5 or "10". A value of 30 gives 1_800_000 ms.
        val grace = node.optInt("grace_minutes", 10)
            .takeIf { it in 0..1440 && (!node.has("grace_minutes") || node.opt("grace_minutes") is Int) }
            ?.let { it * 60_000L }
            ?: throw Invalid("grace_minutes must be 0 to 1440.")

        // Exactly one schedule form is required; having both at and daily, or none of the five, is
        // rejected.
        val forms = listOf("at", "times", "every_minutes", "daily", "after")
            .filter { node.has(it) }
        if (forms.size != 1) throw Invalid(
            "when needs exactly one of at, times, every_minutes, daily or after.")
        val form = forms.single()
        // Only every_minutes and daily accept these modifiers; every_minutes still rejects days
        // below.
        val stray = listOf("start", "count", "until", "days").filter { node.has(it) }

        return when (form) {
            "at" -> {
                if (stray.isNotEmpty()) throw Invalid("at takes no ${stray.first()}.")
                When.At(time(node.opt("at"), zone, "at"), grace)
            }
            "times" -> {
                if (stray.isNotEmpty()) throw Invalid("times takes no ${stray.first()}.")
                val list = node.optJSONArray("times") ?: throw Invalid("times must be a list.")
                // The 1 to 200 limit applies before duplicates are removed, so 200 copies of one
                // time pass and collapse to a single entry.
                if (list.length() !in 1..200) throw Invalid("times: 1 to 200 entries.")
                val seen = (0 until list.length())
                    .map { index -> time(list.opt(index), zone, "times[$index]") }
                    .distinct().sorted()
                When.Times(seen, grace)
            }
            "every_minutes" -> {
                if (node.has("days")) throw Invalid("every_minutes takes no days.")
                // as? Int rejects fractions and strings. The upper bound of 10080 minutes is one
                // week.
                val minutes = node.opt("every_minutes") as? Int
                if (minutes == null || minutes !in 1..10080)
                    throw Invalid("every_minutes must be a whole number from 1 to 10080.")
                val every = When.Every(
                    whenStart(node, defaultTime, zone),
                    minutes * 60_000L,
                    node.optCount("count"), whenUntil(node, zone), grace,
                )
                // An until equal to start is allowed; only an until strictly earlier than start is
                // rejected.
                every.until?.let { end ->
                    if (end < every.start) throw Invalid("until is before start.")
                }
                every
            }
            "daily" -> {
                val list = node.optJSONArray("daily")
                    ?: throw Invalid("daily must be a list of \"HH:MM\".")
                if (list.length() !in 1..48) throw Invalid("daily: 1 to 48 times.")
                // The pattern needs two-digit hours and minutes, so "7:30" is rejected while
                // "07:30" passes. Clock times are deduplicated and sorted.
                val clocks = (0 until list.length()).map { i ->
                    val text = list.opt(i) as? String
                        ?: throw Invalid("daily[$i] must be \"HH:MM\".")
                    runCatching { LocalTime.parse(text, DateTimeFormatter.ofPattern("HH:mm")) }
                        .getOrElse { throw Invalid("daily[$i] must be \"HH:MM\" (24-hour).") }
                }.distinct().sorted()
                // An absent days field means all seven days; any other value must be a list. An
                // empty list produces an empty set, which is rejected below.
                val days = if (!node.has("days")) DayOfWeek.values().toSet()
                else node.optJSONArray("days")?.let { list ->
                    (0 until list.length()).map { index ->
                        val day = (list.opt(index) as? String)?.lowercase()
                        // Names are lowercased, so "MON" works; a non-string entry becomes a null
                        // key and fails the lookup.
                        DAYS[day] ?: throw Invalid("days use mon, tue, wed, thu, fri, sat, sun.")
                    }.toSet()
                } ?: throw Invalid("days must be a list of mon, tue, wed, thu, fri, sat, sun.")
                if (days.isEmpty()) throw Invalid("days can't be empty.")
                When.Daily(
                    clocks, days, whenStart(node, defaultTime, zone),
                    whenUntil(node, zone), node.optCount("count"), zone, grace,
                )
            }
            else -> {
                if (stray.isNotEmpty()) throw Invalid("after takes no ${stray.first()}.")
                val parent = node.optString("after")
                // Only the shape of the id is checked here; parse later confirms that the named
                // action exists.
                if (!ID.matches(parent)) throw Invalid("after must name another action's id.")
                When.After(parent, grace)
            }
        }
    }

    /**
     * Without an explicit start, an every_minutes or daily schedule starts at the start passed in
     * by parse.
     */
    private fun whenStart(node: JSONObject, defaultTime: Long, zone: ZoneId): Long =
        if (node.has("start")) time(node.opt("start"), zone, "start") else defaultTime

    private fun whenUntil(node: JSONObject, zone: ZoneId): Long? =
        if (node.has("until")) time(node.opt("until"), zone, "until") else null

    /** A saved asset's id, named by [field]. */
    private fun asset(node: JSONObject, field: String): String {
        // The value must be a string matching the same pattern as action ids.
        val value = node.opt(field) as? String
        if (value != null && ID.matches(value)) return value
        throw Invalid("$field must name a saved asset (1-40 letters, digits, - or _).")
    }

    private fun doOf(
        node: JSONObject,
        urlAllowed: (String) -> Boolean,
        routeExists: (String, String) -> String?,
        flowProblem: (String) -> String?,
    ): Do {
        // method and path together count as a single form, so {method, path} alongside call is two
        // forms and is rejected.
        val forms = (listOf("call", "flow", "step") + LOCAL_VERBS).filter { node.has(it) } +
            if (node.has("method") || node.has("path")) listOf("method") else emptyList()
        if (forms.size != 1) throw Invalid(
            "do needs exactly one of flow, step, an endpoint call {method, path} " +
                "(or call \"POST /v1/…\"), ${LOCAL_VERBS.joinToString()}.")
        return when (forms.single()) {
            "call" -> {
                only(node, "call", "query", "body")
                // matchEntire requires the whole string to match, so trailing text or a lowercase
                // method fails.
                val match = CALL.matchEntire(node.optString("call"))
                    ?: throw Invalid("call must look like \"POST /v1/camera/snapshot\".")
                val method = match.groupValues[1]
                val path = match.groupValues[2]
                routeExists(method, path)?.let { throw Invalid(it) }
                val query = mutableMapOf<String, String>()
                // Query values are stringified with toString, so numbers and booleans become text
                // and nested objects become their JSON text.
                node.optJSONObject("query")?.let { q ->
                    for (key in q.keys()) query[key] = q.get(key).toString()
                }
                Do.Call(
                    method, path, query, node.optJSONObject("body") ?: JSONObject(),
                )
            }
            "method" -> {
                only(node, "method", "path", "query", "body")
                // The method is uppercased, and the path gains the /v1 prefix when missing. Both
                // "camera/snapshot" and "/camera/snapshot" become "/v1/camera/snapshot".
                val method = node.optString("method", "").uppercase()
                var path = node.optString("path", "")
                if (!path.startsWith("/v1/")) path =
                    if (path.startsWith("/")) "/v1$path" else "/v1/$path"
                if (!CALL.matches("$method $path"))
                    throw Invalid(
                        "method must be GET, POST, PUT, PATCH or DELETE and path a /v1/ endpoint " +
                            "path, like {\"method\":\"POST\",\"path\":\"/v1/camera/snapshot\"}.")
                routeExists(method, path)?.let { throw Invalid(it) }
                val query = mutableMapOf<String, String>()
                node.optJSONObject("query")?.let { q ->
                    for (key in q.keys()) query[key] = q.get(key).toString()
                }
                Do.Call(method, path, query, node.optJSONObject("body") ?: JSONObject())
            }
            "step" -> {
                only(node, "step")
                val step = node.opt("step") as? JSONObject
                // A step rejected by FlowSteps.checkInline becomes an Invalid carrying its
                // message.
                try { FlowSteps.checkInline(step) } catch (e: ApiError) {
                    throw Invalid(e.message ?: "step isn't valid.")
                }
                // The step is turned into its endpoint call so that its method and path go through
                // the same routeExists check as the other call forms.
                val call = FlowSteps.inlineCall(step!!, JSONObject())
                val method = call.getString("method")
                val path = call.getString("path")
                routeExists(method, path)?.let { throw Invalid(it) }
                Do.Step(step)
            }
            "flow" -> {
                only(node, "flow", "with")
                val ref = node.optString("flow").takeIf { FLOW_REF.matches(it) }
                    ?: throw Invalid(
                        "flow must be the id of one of your workflows (in an applet package: " +
                            "{\"\$flow\": \"<flow id>\"}).")
                flowProblem(ref)?.let { throw Invalid(it) }
                // An absent with gives null. An object must have at most 8 keys and serialize to
                // at most 4096 characters. Any other type is rejected.
                val with = when (val value = node.opt("with")) {
                    null -> null
                    is JSONObject -> value.takeIf { it.length() <= 8 && it.toString().length <= 4096 }
                        ?: throw Invalid("with must be an object of at most 8 values (4 KB).")
                    else -> throw Invalid("with must be an object of at most 8 values (4 KB).")
                }
                Do.Flow(ref, with)
            }
            "play" -> {
                only(node, "play", "caption")
                val target = asset(node, "play")
                // Captions are cut to 500 characters rather than rejected, and an empty caption
                // becomes null.
                val caption = node.optString("caption", "").take(500).ifEmpty { null }
                Do.Play(target, caption)
            }
            "show" -> {
                only(node, "show", "title", "text")
                val title = node.optString("title", "").trim()
                if (title.isEmpty()) throw Invalid("show needs a title.")
                // The title length is enforced, but the text is silently cut to 4000 characters.
                if (title.length > 120) throw Invalid("title is limited to 120 characters.")
                val target = asset(node, "show")
                val text = node.optString("text", "").take(4000).ifEmpty { null }
                Do.Show(target, title, text)
            }
            "send" -> {
                only(node, "send")
                Do.Send(asset(node, "send"))
            }
            "delete" -> {
                only(node, "delete")
                Do.Delete(asset(node, "delete"))
            }
            else -> {
                // Only download remains once the other forms are excluded, so this branch handles
                // it.
                only(node, "download", "sha256", "mime", "max_mb")
                val url = node.optString("download")
                if (!urlAllowed(url)) throw Invalid("download must be a public https:// address.")
                // The hash is lowercased before the check, so uppercase hex digits are accepted
                // and stored in lowercase.
                val sha = node.optString("sha256", "").lowercase().ifEmpty { null }
                if (sha != null && !Regex("[0-9a-f]{64}").matches(sha))
                    throw Invalid("sha256 must be 64 hex digits.")
                val mime = node.optString("mime", "").ifEmpty { null }
                if (mime != null && !Regex("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+").matches(mime))
                    throw Invalid("mime must be a MIME type.")
                // max_mb defaults to 25 and is stored as bytes, so 25 becomes 26_214_400.
                val maxMb = if (!node.has("max_mb")) 25
                else node.opt("max_mb").let { (it as? Int)?.takeIf { n -> n in 1..25 } }
                    ?: throw Invalid("max_mb must be 1 to 25.")
                Do.Download(url, sha, mime, maxMb * 1024L * 1024)
            }
        }
    }

    /**
     * Throws on the first key not in allowed, listing the permitted keys in the message.
     */
    private fun only(node: JSONObject, vararg allowed: String) {
        node.keys().asSequence().firstOrNull { it !in allowed }?.let {
            throw Invalid("Unknown field \"$it\". Allowed here: ${allowed.joinToString()}.")
        }
    }

    private fun JSONObject.optCount(field: String): Int? {
        if (!has(field)) return null
        // A present count must be an integer from 1 to 100000; an absent one gives null.
        return (opt(field) as? Int)?.takeIf { it in 1..100_000 }
            ?: throw Invalid("$field must be 1 to 100000.")
    }

    private val DAYS = mapOf(
        "mon" to DayOfWeek.MONDAY, "tue" to DayOfWeek.TUESDAY,
        "wed" to DayOfWeek.WEDNESDAY, "thu" to DayOfWeek.THURSDAY,
        "fri" to DayOfWeek.FRIDAY, "sat" to DayOfWeek.SATURDAY,
        "sun" to DayOfWeek.SUNDAY,
    )

    /** When an action runs. */
    sealed class When {
        // Times are epoch milliseconds, and grace is in milliseconds.
        data class At(val at: Long, val grace: Long) : When()
        data class Times(val times: List<Long>, val grace: Long) : When()
        // everyMs is the interval in milliseconds; count and until are optional limits.
        data class Every(
            val start: Long, val everyMs: Long, val count: Int?, val until: Long?, val grace: Long,
        ) : When()
        // The zone is kept so that the wall-clock times and weekdays can be read in the manifest's
        // zone.
        data class Daily(
            val times: List<LocalTime>, val days: Set<DayOfWeek>, val start: Long,
            val until: Long?, val count: Int?, val zone: ZoneId, val grace: Long,
        ) : When()
        // action holds the id of the action this one follows.
        data class After(val action: String, val grace: Long) : When()
    }

    /** Dos: an endpoint call, a stored flow, an inline step, or one of the local effects. */
    sealed class Do {
        data class Call(
            val method: String, val path: String,
            val query: Map<String, String>, val body: JSONObject,
        ) : Do()
        data class Send(val asset: String) : Do()
        data class Show(val asset: String, val title: String, val text: String?) : Do()
        data class Play(val asset: String, val caption: String?) : Do()
        data class Download(
            val url: String, val sha256: String?, val mime: String?, val maxBytes: Long,
        ) : Do()
        data class Delete(val asset: String) : Do()
        data class Flow(val ref: String, val with: JSONObject?) : Do()
        data class Step(val step: JSONObject) : Do()
    }

    data class SendTo(val url: String, val headers: Map<String, String>)

    /**
     * json keeps the action's raw object as submitted.
     */
    data class Action(
        val id: String, val name: String?, val whenSpec: When, val action: Do,
        val saveAs: String?, val sendTo: SendTo?, val json: JSONObject,
    )

    /**
     * zone is the manifest's timezone, or the phone's zone when none was given.
     */
    data class Manifest(val zone: ZoneId, val actions: List<Action>, val digest: String)

}
