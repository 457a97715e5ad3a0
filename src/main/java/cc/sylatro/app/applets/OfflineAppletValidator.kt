/*
 * Validates an applet package offline. It parses the package, fills its defaults and compiles it
 * with AppletPackage, then checks watches, the schedule and endpoint and flow references against
 * an endpoint inventory that is read lazily from the supplied JSON string. From the compiled
 * package it derives the scopes it needs, and it rejects the package when any of them are
 * undeclared. Failed checks surface as exceptions, so a returned report always carries valid true,
 * and the command-line entry point turns exceptions into a report with valid false.
 */
package cc.sylatro.app.applets

import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.capability.SpeakerRules
import cc.sylatro.app.interact.CardActions
import cc.sylatro.app.platform.WorkflowDefinition
import cc.sylatro.app.schedule.ScheduleRules
import cc.sylatro.app.watch.WatchRules
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.time.ZoneOffset
import kotlin.system.exitProcess

/**
 * Validates an applet package offline against a bundled endpoint inventory.
 * Runnable as a command-line tool through [main].
 */
class OfflineAppletValidator(private val endpointInventory: () -> String) {
    /**
     * Parsed once on first use. The /v1 prefix is stripped from each path, so "/v1/notes" is
     * stored as "/notes".
     */
    private val endpoints: List<EndpointSpec> by lazy {
        val array = JSONObject(endpointInventory()).getJSONArray("endpoints")
        (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            EndpointSpec(
                method = row.getString("method"),
                path = row.getString("path").removePrefix("/v1"),
                capability = row.getString("capability"),
                summary = row.getString("summary"),
                auth = row.getBoolean("auth"),
                example = "",
                returns = ""
            )
        }
    }

    fun validatePackage(source: String): JSONObject {
        // Serialises the method/path object for CardActions.parse and takes the first element of
        // the match result as the single inventory entry.
        fun endpoint(value: JSONObject): EndpointSpec =
            CardActions.match(endpoints, CardActions.parse(value.toString())).first
        val applet = AppletPackage.parse(source)
        val defaults = AppletPackage.fill(applet, null)
        val compiled = AppletPackage.compile(applet, defaults)
        // Only flows whose trigger type is "called" or "button" count as startable. Watch and
        // schedule targets outside this set are rejected below.
        val startableFlows = compiled.flows
            .filter { it.second.getJSONObject("trigger").optString("type") in setOf("called", "button") }
            .map { it.first }
            .toSet()
        // Each watch is parsed with callbacks that reject non-startable flow targets and endpoint
        // references missing from the inventory. The parsed specs are kept for the paid check
        // further down.
        val watches = compiled.watches.map { watch ->
            WatchRules.parse(
                watch.second,
                validateFlow = { name, path ->
                    require(name in startableFlows) { "$path: no startable package flow named $name" }
                },
                validateEndpoint = { raw, _ -> endpoint(raw) }
            )
        }
        // The schedule is parsed only to validate it, against UTC and the current time, and the
        // result is discarded. Its callbacks report problems as strings, with null meaning
        // acceptable: a failed endpoint lookup yields the exception's message.
        compiled.schedule?.let {
            ScheduleRules.parse(
                it,
                ZoneOffset.UTC,
                System.currentTimeMillis(),
                SpeakerRules::urlAllowed,
                { method, path ->
                    runCatching { endpoint(JSONObject().put("method", method).put("path", path)) }
                        .exceptionOrNull()?.message
                },
                { target -> if (target in startableFlows) null else "No startable package flow named $target" }
            )
        }
        // Each package watch name resolves to itself when flows are resolved below.
        val packageWatchNames = compiled.watches.associate { it.first to it.first }
        // Collects the required scopes from three sources: watch grants, endpoint capabilities and
        // the required_scopes of each resolved and validated flow. Endpoint strings are split at
        // the first space, so "GET /notes" gives method GET and path /notes. A "context" scope
        // also adds "context.read".
        val derived = AppletPackage.derived(
            compiled,
            { watch, names -> WatchRules.grantsFor(watch, names) },
            { endpoint(JSONObject().put("method", it.substringBefore(' ')).put("path", it.substringAfter(' '))).capability },
            { flow ->
                val resolved = AppletPackage.resolve(flow, null, packageWatchNames) as JSONObject
                val normalized = WorkflowDefinition.validate(resolved, {}, {})
                AppletPackage.strings(normalized.getJSONArray("required_scopes")).toSet()
            }
        ).let { if ("context" in it) it + "context.read" else it }
        val undeclared = AppletPackage.undeclared(applet, derived)
        // All missing permissions are named in one sorted message rather than one at a time.
        require(undeclared.isEmpty()) { "Add to permissions.required: ${undeclared.sorted().joinToString()}" }
        // Remote inference is visible when any flow step has type ask_model, appraise or kitchen,
        // or when any parsed watch is paid.
        val remoteInferenceVisible = compiled.flows.any { flow ->
            val steps = flow.second.getJSONArray("steps")
            (0 until steps.length()).any { steps.getJSONObject(it).optString("type") in setOf("ask_model", "appraise", "kitchen") }
        } || watches.any { it.paid }
        // The raw source is reparsed to read permissions.remote and data_policy directly from the
        // file.
        val fileRoot = JSONObject(source)
        val remotePermissions = fileRoot.optJSONObject("permissions")?.optJSONArray("remote")
        val declaredRemote = remotePermissions?.let { rules ->
            (0 until rules.length()).any { rules.optString(it).isNotBlank() }
        } ?: false
        val dataPolicy = fileRoot.optJSONObject("data_policy")?.optJSONObject("device_only")
        val remoteWarnings = JSONArray()
        // The warning is skipped only when a non-blank remote permission exists and remote_models
        // is true; absent keys count as not declared.
        if (remoteInferenceVisible && !(declaredRemote && dataPolicy?.optBoolean("remote_models", false) == true)) {
            remoteWarnings.put(
                "For a hosted model, declare permissions.remote and set " +
                    "data_policy.device_only.remote_models to true. " +
                    "The library defaults remote_models to false."
            )
        }
        // The checks and not_checked arrays are fixed lists describing what offline validation
        // covers, identical for every package.
        return JSONObject()
            .put("practice_compliance", AppletPractices.assess(applet.definition))
            .put("valid", true)
            .put("id", applet.id)
            .put("version", applet.version)
            .put("warnings", remoteWarnings)
            .put("sha256", applet.sha256)
            .put("required_scopes", JSONArray(derived.sorted()))
            .put(
                "checks",
                JSONArray(
                    listOf(
                        "package", "default_config", "watch_syntax", "workflow_trigger_syntax",
                        "flow_steps", "flow_limits_and_conditions", "schedule_syntax",
                        "declared_permissions", "declarative_endpoint_and_flow_references"
                    )
                )
            )
            .put(
                "not_checked",
                JSONArray(
                    listOf(
                        "live_service_bindings", "owner_grants", "platform_availability",
                        "approved_destinations", "detached_media_bytes", "live_endpoint_authorization",
                        "html_and_dynamic_actions", "external_effects", "upgrade_safety"
                    )
                )
            )
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size != 1) {
                System.err.println("Usage: java -jar validate-applet.jar applet.json")
                // Exit status 64 signals a wrong argument count.
                exitProcess(64)
            }
            val validator = OfflineAppletValidator {
                checkNotNull(OfflineAppletValidator::class.java.getResourceAsStream("/endpoints.json"))
                    .bufferedReader().use { it.readText() }
            }
            val result = try {
                // Reading at most one byte past the 128 KiB limit detects an oversized file
                // without reading all of it: getting 131,073 bytes means it is too large.
                val bytes = FileInputStream(File(args[0])).use { it.readNBytes(131_073) }
                require(bytes.size <= 131_072) {
                    "Package exceeds 128 KiB"
                }
                // Invalid UTF-8 throws here and is reported like any other error.
                validator.validatePackage(bytes.decodeToString(throwOnInvalidSequence = true))
            } catch (it: Exception) {
                // When an exception has no message, its class name stands in as the error text.
                JSONObject().put("valid", false).put("error", it.message ?: it.javaClass.simpleName)
            }
            println(result.toString(2))
            // An invalid report exits with status 1; a valid one returns normally.
            if (!result.getBoolean("valid")) exitProcess(1)
        }
    }
}
