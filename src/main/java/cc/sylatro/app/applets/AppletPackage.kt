/*
 * Checks, fills and compiles declarative applet packages given as JSON. parse limits the raw text
 * and passes the object to check, which applies every structural rule in a fixed order. check
 * returns a Package that carries the SHA-256 of the key-sorted canonical JSON. An installer then
 * calls fill to merge owner config, local values and defaults into a config that fits
 * config_schema. It then calls compile, which resolves `$input` placeholders into a Plan of
 * watches, schedule, flows, card, native settings and tables. derived turns a Plan into capability
 * names, and undeclared compares those names with the package's required and optional permissions.
 */
package cc.sylatro.app.applets

import cc.sylatro.app.dog.PetClassifier
import cc.sylatro.app.interact.CardPieces
import cc.sylatro.app.interact.CardPiecesBadReference
import cc.sylatro.app.platform.FlowSteps
import cc.sylatro.app.remoteview.PortalRecords
import cc.sylatro.app.remoteview.PortalTables
import cc.sylatro.app.vision.SoftwareManifest
import cc.sylatro.app.watch.WatchRules
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applet packages: declarative JSON that is checked, filled and compiled into the
 * resources a phone installs. A package carries no code: a small JSON Schema subset,
 * `{"$input":"blank"}` bindings, and `{"$watch":"id"}` and `{"$flow":"id"}` references.
 */
object AppletPackage {

    /**
     * The single failure type here. Its message names the JSON path at fault, and check rewraps
     * failures from tables and card pieces into it so callers catch one type.
     */
    class Bad(message: String) : Exception(message)

    /** A checked package and the SHA-256 of its canonical definition. */
    class Package(val definition: JSONObject, val sha256: String) {
        /**
         * These getters read the definition on every call and cache nothing. They use the throwing
         * get* accessors, which is sound only because check has already required id, version,
         * name, runtime, config_schema and defaults.
         */
        val id: String get() = definition.getString("id")
        val version: String get() = definition.getString("version")
        val name: String get() = definition.getString("name")
        val adapter: String get() = definition.getJSONObject("runtime").getString("adapter")
        val configSchema: JSONObject get() = definition.getJSONObject("config_schema")
        val defaults: JSONObject get() = definition.getJSONObject("defaults")

        /**
         * The names in permissions.required. strings() drops any non-string entry, although check
         * rejects such entries before a Package exists.
         */
        val declared: Set<String>
            get() {
                val required = definition.getJSONObject("permissions").getJSONArray("required")
                return strings(required).toSet()
            }

        /**
         * Required permissions plus only those optional permissions that the plan actually uses.
         * For example, required {watches}, optional {camera, schedule} and derived {watches,
         * camera} give {watches, camera}.
         */
        fun grantsFor(derived: Set<String>): Set<String> {
            val optional = definition.getJSONObject("permissions")
                .optJSONArray("optional")?.let(::strings) ?: emptyList()
            return declared + optional.filter(derived::contains)
        }
    }

    /** Runtime resources represented by one installed package. */
    data class Plan(
        val watches: List<Pair<String, JSONObject>>,
        val schedule: JSONObject?,
        val flows: List<Pair<String, JSONObject>>,
        val card: Card?,
        val native: JSONObject?,
        /** The filled blanks the package was compiled with. */
        val config: JSONObject,
        /** The applet's declared tables. */
        val tables: List<AppletTables.Table>,
        /** Whether the applet's portal is its interface. */
        val portalScreen: Boolean
    )

    /** A card: custom HTML with its data, or pieces. */
    data class Card(
        val title: String,
        /** The HTML template; absent when the card is given as pieces. */
        val htmlTemplate: String?,
        val data: JSONObject,
        /** The pieces as declared, when the card is given as pieces. */
        val piecesRaw: JSONObject? = null,
        /** The pieces with their `$input` blanks filled. */
        val piecesFilled: JSONObject? = null,
        /** Endpoints the pieces call. */
        val calls: List<String> = emptyList(),
        /** Whether the pieces carry a camera panel. */
        val usesCamera: Boolean = false,
        /** Card capabilities the pieces use. */
        val cardCapabilities: Set<String> = emptySet()
    )

    /** A detached revision JPEG declared in `assets`. */
    data class Media(val size: Int, val digest: String)

    /** A flow's trigger type and the values its trigger takes. */
    private fun flowInfo(obj: JSONObject): Pair<String, Set<String>> {
        /**
         * A flow with no trigger yields type "" and no values. A trigger
         * {"type":"called","with":{"room":…}} yields ("called", {room}), and refs later checks a
         * `do`'s `with` keys against that set.
         */
        val trigger = obj.optJSONObject("trigger")
        val triggerType = trigger?.optString("type") ?: ""
        val takesValues = trigger?.optJSONObject("with")?.keys()?.asSequence()?.toSet() ?: emptySet()
        return triggerType to takesValues
    }

    /**
     * The id must match in full: one letter and then 1–63 more characters, so 2–64 in total.
     */
    private val ID = Regex("^[a-z][a-z0-9-]{1,63}$")
    /**
     * Each part is 0 or a number of up to five digits with no leading zero. 1.0.0 and 12.3.45
     * pass, while 01.0.0 and 100000.0.0 fail.
     */
    private val VERSION = Regex("^(0|[1-9]\\d{0,4})\\.(0|[1-9]\\d{0,4})\\.(0|[1-9]\\d{0,4})$")
    /**
     * Config blank names are 1–64 characters and may use underscores but not hyphens. checkSchema
     * applies this at every nesting level.
     */
    private val BLANK = Regex("^[a-z][a-z0-9_]{0,63}$")
    /**
     * Watch ids are 1–32 characters and may use - or _.
     */
    private val COMPONENT = Regex("^[a-z][a-z0-9_-]{0,31}$")
    /**
     * checkSchema rejects any schema key outside this list, so keywords such as pattern or oneOf
     * make a package fail.
     */
    private val SCHEMA_KEYWORDS = setOf(
        "type", "properties", "required", "additionalProperties", "items", "enum",
        "minimum", "maximum", "minLength", "maxLength", "minItems", "maxItems", "format")
    private val TYPES = setOf("object", "array", "string", "number", "integer", "boolean", "null")
    /**
     * The only keys allowed under processing for the package adapter family. The Pet monitor
     * adapter skips this list, so it can also carry classifier.
     */
    private val PROCESSING_KEYS = setOf("watches", "schedule", "workflow", "flows", "native", "tables")
    /**
     * Flow ids are 1–24 characters with no hyphens. A workflow given as processing.workflow takes
     * the id main instead.
     */
    private val FLOW_ID = Regex("^[a-z][a-z0-9_]{0,23}$")
    private val REGISTRY_SECTIONS = listOf("observation_schema", "metrics", "lifecycle", "migration", "data_policy")

    /**
     * One alias adapter is mapped onto android.package.v1, and every other adapter is returned
     * unchanged. check therefore compares families where both spellings are allowed and compares
     * the raw string only for the Pet monitor.
     */
    fun adapterFamily(adapter: String): String =
        if (adapter == "sylatro.package.v1") "android.package.v1" else adapter

    /** The assets stored as revision JPEGs outside the package, with their size and digest. */
    fun detachedMedia(definition: JSONObject): Map<String, Media> {
        // Only assets that carry a storage key count as detached. Such an asset must pass every
        // test below, or the method throws instead of skipping it.
        val assets = definition.optJSONObject("assets") ?: return emptyMap()
        return buildMap {
            for (key in assets.keys()) {
                val asset = assets.optJSONObject(key)
                if (asset == null || !asset.has("storage")) continue
                val size = asset.opt("size") as? Number
                val digest = asset.opt("sha256") as? String
                // The asset needs exactly four keys (storage, media_type, size, sha256) and an
                // integral size. A size of 2048.0 passes because 2048.0 equals its Int form, but
                // 1.5 fails. The digest must be 64 lowercase hex characters.
                if (Regex("[a-z][a-z0-9_.-]{0,79}").matches(key) && asset.length() == 4 &&
                    asset.opt("storage") == "revision" && asset.opt("media_type") == "image/jpeg" &&
                    size != null && size.toDouble() == size.toInt().toDouble() &&
                    size.toInt() in 4..4194304 && digest != null && Regex("[a-f0-9]{64}").matches(digest)
                ) {
                    put(key, Media(size.toInt(), digest))
                    continue
                }
                throw Bad("assets.$key must be a revision JPEG with byte size 4\u20134194304 and a lowercase SHA-256.")
            }
        }
    }

    fun parse(text: String): Package {
        // The limit counts UTF-8 bytes, not characters: 131072 bytes. A text of ASCII characters
        // can hold 131072 characters, but fewer when multi-byte characters are used.
        if (text.toByteArray(Charsets.UTF_8).size > 128 * 1024) {
            throw Bad("The applet file is larger than 128 KB.")
        }
        // Text that is malformed, or that is a JSON array, makes the constructor fail. runCatching
        // turns that failure into null, and null becomes Bad.
        return check(runCatching { JSONObject(text) }.getOrNull()
            ?: throw Bad("The applet file isn't a JSON object."))
    }

    /**
     * Derives the mode from what the package declares, then accepts an authored run_mode only if
     * it agrees. With a single button flow and no watches, schedule or native section, the mode is
     * passive. A flow without a trigger type makes it unspecified, which accepts either authored
     * value.
     */
    fun runMode(definition: JSONObject): String {
        val processing = definition.optJSONObject("processing") ?: JSONObject()
        val workflows = flowBodies(processing)
        // opt keeps null for a missing trigger or type. A non-String entry therefore marks a flow
        // whose trigger is left to its default.
        val declared = workflows.map { it.optJSONObject("trigger")?.opt("type") }
        val adapter = definition.optJSONObject("runtime")?.optString("adapter")
        val watchCount = processing.optJSONArray("watches")?.length() ?: 0
        val hasSchedule = processing.has("schedule")
        val petMonitor = adapter == "android.dog.v1"
        val triggered = petMonitor || watchCount > 0 || hasSchedule
        // A flow whose trigger type is absent or is not a string leaves the runtime to choose its
        // trigger. In that case neither mode can be inferred.
        val observedDefaultTrigger = declared.any { it !is String }
        // Watches, a schedule, the Pet monitor or a self-starting flow run on their own;
        // only called and button flows leave an applet passive.
        val autonomous = triggered ||
            declared.any { it is String && it !in setOf("called", "button") }
        // A native section with no autonomous trigger also yields unspecified.
        val observedMode = if (autonomous) "autonomous"
            else if (!observedDefaultTrigger && !processing.has("native")) "passive"
            else "unspecified"
        if (!definition.has("run_mode")) return observedMode
        val authored = definition.opt("run_mode")
        if (authored != "autonomous" && authored != "passive") {
            throw Bad("run_mode must be autonomous or passive.")
        }
        if (observedMode != "unspecified" && authored != observedMode) {
            throw Bad("run_mode conflicts with the package triggers.")
        }
        // The cast cannot fail, because the check above admits only the two string values.
        return authored as String
    }

    /** Checks a package definition and returns it with its digest. */
    fun check(d: JSONObject): Package {
        // Called first so that run_mode conflicts are reported before anything else. Only a throw
        // matters here; the returned mode is not kept.
        runMode(d)
        AppletPractices.check(d)
        if (d.optString("format") != "sylatro-template/1") {
            throw Bad("format must be \"sylatro-template/1\" (the template registry's format).")
        }
        val id = d.optString("id")
        if (!ID.matches(id)) throw Bad("id must be 2-64 lowercase letters, digits or -, starting with a letter.")
        val version = d.optString("version")
        if (!VERSION.matches(version)) throw Bad("version must be major.minor.patch, like 1.0.0.")
        if (d.optString("kind") != "applet") throw Bad("kind must be \"applet\".")
        for (field in listOf("name", "summary")) {
            val text = d.optString(field)
            if (text.isBlank() || text.length > 500) throw Bad("$field is required (at most 500 characters).")
        }

        val runtime = d.optJSONObject("runtime") ?: throw Bad("runtime is required.")
        val adapter = runtime.optString("adapter")
        // The Pet monitor is matched by its raw adapter string. Package applets are matched by
        // family, so the alias passes too.
        if (adapterFamily(adapter) != "android.package.v1" && adapter != "android.dog.v1")
            throw Bad("runtime.adapter must be \"android.package.v1\" (or \"android.dog.v1\" for the Pet monitor) to install on a phone.")
        // The value must be the JSON boolean false. A missing key, "false" as a string, or 0 all
        // fail.
        if (runtime.opt("supports_dynamic_execution") != false)
            throw Bad("runtime.supports_dynamic_execution must be false: packages are declarative, never code.")
        val engines = runtime.opt("engines")
        if (engines != null) {
            // engines may be absent. When present, it must be an array of at most 8 entries, and
            // each entry must be a string that SoftwareManifest.isEngineName accepts.
            if (engines !is JSONArray || engines.length() > 8 ||
                (0 until engines.length()).any {
                    val name = engines.opt(it) as? String
                    name == null || !SoftwareManifest.isEngineName(name)
                }
            ) throw Bad("runtime.engines must list on-phone engines by name, for example on_device_detector (GET /v1/images/engines).")
            // An empty engines array passes without find_crop.
            if (engines.length() > 0) {
                // Engines are used through the find and crop endpoints.
                val permissions = d.optJSONObject("permissions")
                val required = permissions?.optJSONArray("required")?.let(::strings) ?: emptyList()
                if ("find_crop" !in required) throw Bad("runtime.engines are used through /v1/images/find and /v1/images/crop, so permissions.required must list find_crop.")
            }
        }
        // The budget is parsed only so this check stops on a malformed budget; the parsed value is
        // not kept here.
        AppletBudget.parse(d.opt("budget"))

        AppletActions.checkWatches(d)

        // config_schema is required even when the applet has no blanks.
        val schema = d.optJSONObject("config_schema") ?: throw Bad("config_schema is required (use an object with no properties for an applet with no blanks).")
        checkSchema(schema, 0, "config_schema")
        // checkSchema accepts a type list, but optString gives a list's text form here. A root
        // type such as ["object","null"] therefore fails, and the root must be exactly "object".
        if (schema.optString("type") != "object") throw Bad("config_schema must be an object schema.")
        val defaults = d.optJSONObject("defaults") ?: throw Bad("defaults is required.")
        // Only the first problem is reported, even when validate finds several.
        validate(schema, defaults).firstOrNull()?.let { throw Bad("defaults don't fit config_schema: $it") }

        val permissions = d.optJSONObject("permissions") ?: throw Bad("permissions is required.")
        // The value must be the JSON boolean false, as with supports_dynamic_execution.
        if (permissions.opt("automatic_grants") != false) throw Bad("permissions.automatic_grants must be false: the owner approves every grant.")
        val required = permissions.optJSONArray("required") ?: throw Bad("permissions.required must list every permission the applet uses.")
        // strings() elsewhere silently drops non-string entries. Rejecting them here keeps
        // Package.declared the same as what the file lists.
        for (index in 0 until required.length()) if (required.opt(index) !is String) throw Bad("permissions.required must be a list of permission names.")
        if (permissions.has("optional")) {
            // If optional is present, it must be an array. A string or an object fails here
            // instead of being ignored.
            val optional = permissions.optJSONArray("optional") ?: throw Bad("permissions.optional must be a list of permission names.")
            for (index in 0 until optional.length()) if (optional.opt(index) !is String) throw Bad("permissions.optional must be a list of permission names.")
        }

        // A package with no processing section is treated as having an empty one, so the part
        // count at the end decides whether it is acceptable.
        val processing = d.optJSONObject("processing") ?: JSONObject()
        for (key in processing.keys()) {
            // Under the package family, a classifier key fails here because it is not in
            // PROCESSING_KEYS. Only the Pet monitor reaches the classifier parse below.
            if (key !in PROCESSING_KEYS && adapterFamily(adapter) == "android.package.v1")
                throw Bad("processing.$key isn't a part a package can have (use ${PROCESSING_KEYS.joinToString()}).")
        }
        if (adapter == "android.dog.v1" && processing.has("classifier")) {
            PetClassifier.parse(processing.optJSONObject("classifier")
                ?: throw Bad("processing.classifier must be an object."))
        }
        val watches = processing.optJSONArray("watches") ?: JSONArray()
        if (watches.length() > 5) throw Bad("At most 5 watches per applet.")
        val watchIds = mutableSetOf<String>()
        for (index in 0 until watches.length()) {
            val watch = watches.optJSONObject(index) ?: throw Bad("processing.watches[$index] must be {id, request}.")
            val watchId = watch.optString("id")
            // add returns false for an id already seen, so one message covers both a malformed id
            // and a repeated id.
            if (!COMPONENT.matches(watchId) || !watchIds.add(watchId)) throw Bad("processing.watches[$index].id must be a unique short name (letters, digits, - or _).")
            if (watch.optJSONObject("request") == null) throw Bad("processing.watches[$index].request must be a POST /v1/watches body.")
        }
        val schedule = processing.opt("schedule")
        // The schedule must be an object whose manifest is itself an object.
        if (schedule != null && (schedule !is JSONObject || schedule.optJSONObject("manifest") == null)) throw Bad("processing.schedule must be {manifest} (a POST /v1/schedule body).")
        val workflow = processing.opt("workflow")
        if (workflow != null && workflow !is JSONObject) throw Bad("processing.workflow must be a workflow.propose body.")
        // The two forms are exclusive. flowBodies, compile and the main id all rely on at most one
        // of them being present.
        if (processing.has("workflow") && processing.has("flows")) {
            throw Bad("Use processing.workflow (one flow) or processing.flows, not both.")
        }
        val flows = processing.opt("flows")
        // An empty flows array is rejected, as is any non-array value.
        if (flows != null && (flows !is JSONArray || flows.length() < 1)) {
            throw Bad("processing.flows must be a nonempty list of workflows, each a workflow.propose body plus id.")
        }
        // Each flow's trigger type and the values it takes, by flow id; `main` is processing.workflow.
        val flowInputs = mutableMapOf<String, Pair<String, Set<String>>>()
        if (flows is JSONArray) {
            for (index in 0 until flows.length()) {
                val flow = flows.optJSONObject(index) ?: throw Bad("processing.flows[$index] must be a workflow body plus id.")
                // A numeric id is not a String, so it fails here instead of being converted.
                val flowId = flow.opt("id") as? String
                if (flowId == null || !FLOW_ID.matches(flowId)) {
                    throw Bad("processing.flows[$index].id must be 1-24 lowercase letters, digits or _, starting with a letter.")
                }
                // Because workflow and flows never coexist, the main entry added below cannot
                // collide with an id from flows.
                if (flowInputs.containsKey(flowId)) throw Bad("processing.flows[$index].id $flowId is used twice.")
                flowInputs[flowId] = flowInfo(flow)
            }
        }
        processing.optJSONObject("workflow")?.let { flowInputs["main"] = flowInfo(it) }
        // A service step sends data off the phone, so the package must allow remote
        // models and disclose the transfer.
        for (flow in flowBodies(processing)) {
            val steps = flow.optJSONArray("steps") ?: continue
            for (index in 0 until steps.length()) {
                val step = steps.optJSONObject(index)
                if (step != null && step.opt("type") == "service") {
                    // Each service step is passed to FlowSteps.hostStep before the disclosure
                    // test.
                    FlowSteps.hostStep(step)
                    val remote = d.optJSONObject("permissions")?.optJSONArray("remote")
                    val declared = d.optJSONObject("data_policy")
                        ?.optJSONObject("device_only")?.opt("remote_models") == true
                    // Both conditions must hold: data_policy.device_only.remote_models must be the
                    // boolean true, and permissions.remote must be an array with at least one
                    // non-blank string.
                    if (!declared || remote == null || (0 until remote.length())
                            .none { (remote.opt(it) as? String)?.isNotBlank() == true }
                    ) throw Bad("A signed vision service requires data_policy.device_only.remote_models=true and a permissions.remote disclosure describing the transfer.")
                }
            }
        }
        val native = processing.opt("native")
        if (native != null && native !is JSONObject) throw Bad("processing.native must be an object.")
        // flowInputs already counts main, so a Pet monitor package with any watch, schedule,
        // workflow or flow fails.
        if (adapter == "android.dog.v1" &&
            watches.length() + (if (processing.has("schedule")) 1 else 0) + flowInputs.size > 0)
            throw Bad("The Pet monitor package installs the built-in monitor only; it has no watches, schedule or workflow.")

        val assets = d.optJSONObject("assets") ?: JSONObject()
        // The count of 16 includes detached media.
        if (assets.length() > 16) throw Bad("At most 16 assets per package.")
        val detached = detachedMedia(d)
        for (key in assets.keys()) {
            // Detached media were already validated by detachedMedia and have no inline payload to
            // hash.
            if (key in detached) continue
            val asset = assets.optJSONObject(key) ?: throw Bad("assets.$key must be {media_type, text, sha256}.")
            if (asset.has("blob") || asset.has("path")) throw Bad("assets.$key must contain its payload.")
            // A PNG asset is decoded and checked by pngBytes. Any other asset must not carry
            // base64 and must carry a text string, whose UTF-8 bytes are the payload.
            val body = if (asset.optString("media_type") == "image/png") pngBytes(asset)
                else asset.opt("base64")?.let { throw Bad("assets.$key requires text.") }
                    ?: (asset.opt("text") as? String)?.toByteArray(Charsets.UTF_8) ?: throw Bad("assets.$key requires text.")
            // The payload may be at most 49152 bytes. Its lowercase hex SHA-256 must equal the
            // declared sha256 exactly, so an uppercase digest fails.
            if (body.size > 48 * 1024 || asset.optString("sha256") != sha256(body))
                throw Bad("assets.$key exceeds the size limit or has an incorrect sha256.")
        }
        val ui = d.optJSONObject("ui")
        if (ui != null) {
            // The icon must name an inline PNG asset. A missing name, a text asset or a detached
            // JPEG all fail.
            if (ui.has("icon") && assets.optJSONObject(ui.optString("icon"))?.optString("media_type") != "image/png") {
                throw Bad("ui.icon must name a PNG package asset.")
            }
        }
        val portalError = PortalRecords.checkDeclaration(d.optJSONObject("ui"))
        if (portalError != null) throw Bad(portalError)
        // An always-included portal is refused for the Pet monitor. A package applet may use it
        // only if portalCapable finds something to send.
        if (PortalRecords.always(d)) {
            if (adapter == "android.dog.v1") throw Bad(
                "ui.portal.include \"always\" is for package applets; " +
                    "the Pet monitor's portal is set up on its own screen.")
            if (!portalCapable(d)) throw Bad("ui.portal.include is \"always\", but the applet sends nothing to a portal: " +
                "add ui.portal.tables, ui.portal.records or a watch with a tally.")
        }
        // Parsed here so a bad table declaration fails the check.
        val tables = try { AppletTables.parse(processing) } catch (failure: Bad) { throw failure }
            catch (failure: Exception) { throw Bad("processing.tables: ${failure.message}") }
        // Record, update and lookup steps must name declared tables and columns.
        for (flow in flowBodies(processing)) {
            // Both record/update steps and table reads are checked for every flow body, against
            // the tables parsed just above.
            recordSteps(flow.optJSONArray("steps"), tables).also {
                tableReads(flow, tables)
            }
        }
        val card = ui?.optJSONObject("card")
        if (card != null) {
            // Cards made of pieces are checked here, and custom HTML cards are checked further
            // down. CardPieces.isPieces decides which path a card takes.
            val pieces = card.takeIf { CardPieces.isPieces(it) }
            if (pieces != null) {
                if (pieces.has("asset") || pieces.has("data")) throw Bad(
                    "ui.card has pieces, so it takes no asset or data " +
                        "(a card is either pieces or custom HTML).")
                if (pieces.optString("title").isBlank()) throw Bad("ui.card.title is required.")
                // The scope is built without a connector store, and any CardPieces.Bad is
                // rewrapped with the ui.card prefix.
                try { CardPieces.check(pieces, cardScope(d, processing, null)) }
                catch (failure: CardPieces.Bad) { throw Bad("ui.card: ${failure.message}") }
            }
        }
        val cardPieces = d.optJSONObject("ui")?.optJSONObject("card")?.takeIf { CardPieces.isPieces(it) }
        // The table ids, their row limits and the button ids of a pieces card are passed on. With
        // an HTML card, cardPieces is null.
        val portalTablesError = PortalTables.check(
            d.optJSONObject("ui"),
            tables.map { it.id }.toSet(),
            PortalTables.buttonIds(cardPieces),
            tables.associate { it.id to it.maxRows })
        if (portalTablesError != null) throw Bad(portalTablesError)
        // Portal records must point at a column whose declared type is json, in a table that
        // exists.
        d.optJSONObject("ui")?.optJSONObject("portal")?.optJSONObject("records")?.let { records ->
            val table = tables.firstOrNull { it.id == records.optString("table") }
            if (table?.columns?.get(records.optString("column"))?.type != "json")
                throw Bad("ui.portal.records must name a declared table and described json column using table and column; durable records may only be stored in processing.tables.")
        }
        val htmlCard = d.optJSONObject("ui")?.optJSONObject("card")?.takeUnless { CardPieces.isPieces(it) }
        if (htmlCard != null) {
            val asset = assets.optJSONObject(htmlCard.optString("asset"))
                ?: throw Bad("ui.card.asset must name an asset in assets (or give the card pieces).")
            if (asset.optString("media_type") != "text/html") throw Bad("ui.card.asset must be text/html.")
            if (htmlCard.optString("title").isBlank()) throw Bad("ui.card.title is required.")
            val data = htmlCard.opt("data")
            if (data != null && data !is JSONObject) throw Bad("ui.card.data must be an object.")
            // getString is sound here: a text/html asset was required above to carry text and
            // match its digest.
            val html = asset.getString("text")
            val recipe = html.indexOf("/*RECIPE*/")
            if (data != null && (recipe < 0 || html.indexOf("/*END RECIPE*/", recipe + 10) < 0))
                throw Bad("ui.card.data needs a /*RECIPE*/{}/*END RECIPE*/ block in the card's HTML.")
        }

        // Placeholders must name blanks and watches, and a started flow must exist.
        val blanks = schema.optJSONObject("properties")?.keys()?.asSequence()?.toSet() ?: emptySet()
        val watchNames = (0 until watches.length()).mapNotNull { watches.optJSONObject(it)?.optString("id") }.toSet()
        // `$watch` is allowed only inside workflow and flows, so a `$watch` under watches or
        // schedule fails. The flows map is passed only for watches and schedule, where a rule or
        // action `do` can start a flow.
        for (key in processing.keys()) {
            refs(
                processing.get(key),
                blanks,
                if (key == "workflow" || key == "flows") watchNames else emptySet(),
                "processing.$key",
                // A watch/schedule `do` names the flow it starts.
                if (key == "watches" || key == "schedule") flowInputs else null)
        }
        // This reaches only the data of HTML cards, because a pieces card that carries data was
        // rejected above.
        d.optJSONObject("ui")?.optJSONObject("card")?.optJSONObject("data")?.let {
            refs(it, blanks, watchIds, "ui.card.data")
        }
        card?.let {
            val pieces = if (CardPieces.isPieces(it)) it else null
            // In a pieces card, only the sources, pieces and states sections are searched for
            // placeholders.
            if (pieces != null) for (position in listOf("sources", "pieces", "states")) {
                pieces.opt(position)?.let { section -> refs(section, blanks, watchIds, "ui.card.$position",
                    // A piece's inline sequence step names the flow it starts.
                    if (position == "pieces") flowInputs else null) }
            }
        }

        // A package-family applet must have at least one watch, schedule, flow or card. A Pet
        // monitor package is exempt because its built-in monitor is the part.
        if (adapterFamily(adapter) == "android.package.v1" && watches.length() == 0 &&
            !processing.has("schedule") && flowInputs.isEmpty() && d.optJSONObject("ui")?.optJSONObject("card") == null)
            throw Bad("An applet needs at least one part: a watch, a schedule, a workflow or a card.")

        // With camera privacy declared, the package compiled with its defaults must meet it.
        val result = Package(d, digest(d))
        val privacy = CameraPrivacy.parse(d)
        if (privacy != null) {
            // fill with no config uses the defaults for every blank. If that fill throws, the raw
            // defaults are compiled instead.
            val config = runCatching { fill(result, null) }.getOrDefault(defaults)
            val violation = CameraPrivacy.problems(compile(result, config), privacy).firstOrNull()
            violation?.let { throw Bad(it) }
        }
        return result
    }

    /**
     * Checks the `$flow`, `$input` and `$watch` references under [value]: inputs must
     * name [blanks], watches must name [watches], and where [flows] is given a `do`
     * may start a called or button flow with only the values that flow takes.
     */
    private fun refs(
        value: Any?,
        blanks: Set<String>,
        watches: Set<String>,
        at: String,
        flows: Map<String, Pair<String, Set<String>>>? = null
    ) {
        // A `$flow` object is accepted only as the value of a `flow` key handled below. Met
        // anywhere else, including directly in a `do`, it is rejected.
        if (value is JSONObject) {
            if (value.has("\$flow")) {
                throw Bad("$at: {\"\$flow\":\"\u2026\"} goes in a do, as {\"flow\": {\"\$flow\": \"\u2026\"}}.")
            }
            // This branch runs only when flows is given, and only for a key ending in .do or a
            // flow whose value holds `$flow`. For example,
            // {"flow":{"$flow":"alert"},"with":{"room":{"$input":"room"}}} passes when alert is a
            // called flow whose trigger takes room.
            if (value.has("flow") && flows != null &&
                (at.endsWith(".do") || (value.opt("flow") as? JSONObject)?.has("\$flow") == true)
            ) {
                val flow = value.opt("flow")
                if (flow is String) throw Bad("$at.flow: in a package name the flow as {\"\$flow\": \"$flow\"}.")
                // The flow value must be an object with exactly one key, and that key's value must
                // be a string id.
                val flowId = (flow as? JSONObject)?.takeIf { it.length() == 1 }?.opt("\$flow") as? String
                    ?: throw Bad("$at.flow must be {\"\$flow\": \"<id in processing.flows>\"}.")
                val info = flows[flowId] ?: throw Bad("$at.flow: $flowId isn't a flow in processing.flows" +
                    (if (flows.isEmpty()) "" else " (${flows.keys.joinToString()})") + ".")
                // A flow with a watch, schedule or other self-starting trigger cannot be started
                // from a `do`.
                if (info.first != "called" && info.first != "button") {
                    throw Bad("$at.flow: flow $flowId has a ${info.first} trigger; only a called or button flow can be started by a rule or schedule.")
                }
                // Every key in `with` must appear in the started flow's trigger.with. A flow that
                // takes nothing rejects any `with` key.
                value.optJSONObject("with")?.keys()?.forEach { key ->
                    if (key !in info.second) {
                        val takes = if (info.second.isEmpty()) " (it takes no values)"
                            else " (it takes ${info.second.joinToString()})"
                        throw Bad("$at.with.$key: flow $flowId doesn't take $key$takes.")
                    }
                }
                // Sibling keys such as `with` are still searched for `$input` and `$watch`. The
                // flow key is skipped so its `$flow` object does not reach the rejection at the
                // top.
                for (key in value.keys()) {
                    if (key != "flow") refs(value.get(key), blanks, watches, "$at.$key", flows)
                }
                // Returning here stops the generic descent below from visiting the flow key.
                return
            }
            if (value.has("\$input")) {
                // A placeholder object must have no other keys. {"$input":"room","x":1} fails even
                // when room is a blank.
                if (value.length() == 1 && value.optString("\$input") in blanks) return
                throw Bad("$at: {\"\$input\":\"\u2026\"} must be alone and name a blank in config_schema.")
            }
            if (value.has("\$watch")) {
                if (value.length() == 1 && value.optString("\$watch") in watches) return
                throw Bad("$at: {\"\$watch\":\"\u2026\"} must be alone and name a watch in processing.watches.")
            }
            // Each nested key extends the path, as in processing.watches[0].request.rules. Scalars
            // end the recursion without any check.
            for (key in value.keys()) refs(value.get(key), blanks, watches, "$at.$key", flows)
        } else if (value is JSONArray) {
            for (index in 0 until value.length()) refs(value.get(index), blanks, watches, "$at[$index]", flows)
        }
    }

    /** Record and update steps must name a declared table and only its columns. */
    private fun recordSteps(steps: JSONArray?, tables: List<AppletTables.Table>) {
        // Steps other than record and update, and entries that are not objects, are skipped.
        if (steps == null) return
        for (index in 0 until steps.length()) {
            val step = steps.optJSONObject(index) ?: continue
            val type = step.optString("type")
            if (type != "record" && type != "update") continue
            val table = tables.firstOrNull { it.id == step.optString("table") }
                ?: throw Bad("processing.workflow.steps[$index] ($type): table ${step.optString("table")} isn't in processing.tables.")
            // An update step's columns are the keys of set, and a record step's are the keys of
            // row. When that object is missing, only the table is checked.
            val fields = step.optJSONObject(if (type == "update") "set" else "row")
            fields?.keys()?.forEach { column ->
                if (!table.columns.containsKey(column)) {
                    throw Bad("processing.workflow.steps[$index] ($type): $column isn't a column of ${table.id} (${table.columns.keys.joinToString()}).")
                }
            }
        }
    }

    /** Table reads in conditions and lookup steps must name declared tables and columns. */
    private fun tableReads(flow: JSONObject, tables: List<AppletTables.Table>) {
        // When where is present but has no column, optString gives "", which is never a column
        // name and so fails. A sum read also needs its column to have type number or integer; an
        // unknown column has no type and fails.
        fun check(read: JSONObject, at: String, sum: Boolean) {
            val table = tables.firstOrNull { it.id == read.optString("table") }
                ?: throw Bad("$at: table ${read.optString("table")} isn't in processing.tables.")
            val whereColumn = read.optJSONObject("where")?.optString("column")
            if (whereColumn != null && !table.columns.containsKey(whereColumn)) {
                throw Bad("$at: where.column $whereColumn isn't a column of ${table.id} (${table.columns.keys.joinToString()}).")
            }
            if (sum) {
                val column = read.optString("column")
                if (table.columns[column]?.type !in setOf("number", "integer")) {
                    throw Bad("$at: sum.column $column must be a number column of ${table.id}.")
                }
            }
        }

        // Walks nested all/any lists at any depth and checks every count or sum read it finds.
        // Values that are not objects are ignored.
        fun condition(value: Any?, at: String) {
            val cond = value as? JSONObject ?: return
            for (key in listOf("all", "any")) {
                val parts = cond.optJSONArray(key) ?: continue
                for (index in 0 until parts.length()) condition(parts.opt(index), "$at.$key[$index]")
            }
            cond.optJSONObject("count")?.let { check(it, "$at.count", false) }
            cond.optJSONObject("sum")?.let { check(it, "$at.sum", true) }
        }

        // Covers the flow's own only_if, each step's only_if and each lookup step.
        condition(flow.opt("only_if"), "processing.workflow.only_if")
        val steps = flow.optJSONArray("steps") ?: return
        for (index in 0 until steps.length()) {
            val step = steps.optJSONObject(index) ?: continue
            condition(step.opt("only_if"), "processing.workflow.steps[$index].only_if")
            if (step.optString("type") == "lookup") {
                check(step, "processing.workflow.steps[$index] (lookup)", false)
            }
        }
    }

    /** A schema's `type`, given as one name or a list. */
    private fun types(s: JSONObject): List<String> = when (val type = s.opt("type")) {
        is String -> listOf(type)
        is JSONArray -> strings(type)
        else -> emptyList()
    }

    /** Checks that a schema uses only the supported subset, at most 10 levels deep. */
    fun checkSchema(s: JSONObject, depth: Int, at: String) {
        // Depth starts at 0 for config_schema and grows by one for each properties or items level,
        // so at most 11 nested levels pass.
        if (depth > 10 || s.keys().asSequence().any { it !in SCHEMA_KEYWORDS }) {
            throw Bad("$at: unsupported schema keyword (allowed: ${SCHEMA_KEYWORDS.joinToString()}).")
        }
        val kinds = types(s)
        // A type is required. Every name in a type list must be one of the seven JSON Schema
        // types.
        if (kinds.isEmpty() || kinds.any { it !in TYPES }) throw Bad("$at: type is required.")
        val values = s.optJSONArray("enum")
        // An enum, when present, must hold between 1 and 100 values.
        if (values != null && (values.length() == 0 || values.length() > 100)) {
            throw Bad("$at: enum must have 1-100 values.")
        }
        if ("object" in kinds) {
            val properties = s.optJSONObject("properties")
            val required = s.optJSONArray("required")
            // Object schemas must be closed. additionalProperties must be the boolean false, and
            // every required name must exist in properties.
            if (properties == null || required == null || s.opt("additionalProperties") != false ||
                !strings(required).all { properties.has(it) }
            ) throw Bad("$at: objects need properties, required and additionalProperties:false.")
            for (name in properties.keys()) {
                if (!BLANK.matches(name)) throw Bad("$at: property name $name isn't allowed.")
                checkSchema(properties.getJSONObject(name), depth + 1, "$at.$name")
            }
        }
        if ("array" in kinds) {
            val items = s.optJSONObject("items") ?: throw Bad("$at: arrays need items.")
            // A default of -1 marks a missing maxItems, so every array schema must give a maxItems
            // from 0 to 1000.
            val maxItems = s.optInt("maxItems", -1)
            if (maxItems < 0 || maxItems > 1000) throw Bad("$at: arrays need maxItems (at most 1000).")
            checkSchema(items, depth + 1, "$at.items")
        }
    }

    /** Validates [o] against schema [s], adding one message per problem to [errors]. */
    fun validate(
        s: JSONObject,
        o: Any?,
        path: String = "\$",
        errors: MutableList<String> = mutableListOf()
    ): MutableList<String> {
        // A schema without a type gives an empty list, so every value fails against it.
        val allowed = types(s)
        val actual = when {
            o == null || o == JSONObject.NULL -> "null"
            o is JSONArray -> "array"
            o is JSONObject -> "object"
            o is String -> "string"
            o is Boolean -> "boolean"
            o is Int || o is Long -> "integer"
            // Whole-valued doubles count as integers: 3.0 is "integer" and 3.5 is "number".
            o is Number -> if (o.toDouble() % 1.0 != 0.0) "number" else "integer"
            else -> "unknown"
        }
        // An integer value satisfies a number type. A value of the wrong type gets one error, and
        // none of its other constraints or children are checked.
        if (actual !in allowed && !(actual == "integer" && "number" in allowed)) {
            errors.add("$path: should be ${allowed.joinToString(" or ")}")
            return errors
        }
        // Enum membership compares numbers by value through same, so an enum of [1] accepts 1.0.
        s.optJSONArray("enum")?.let { values ->
            if ((0 until values.length()).none { same(values.get(it), o) }) {
                errors.add("$path: must be one of ${(0 until values.length()).joinToString { values.get(it).toString() }}")
            }
        }
        if (o is Number) {
            val number = o.toDouble()
            // minimum and maximum apply only to numbers. num prints the bound without a trailing
            // .0 when it is whole.
            if (s.has("minimum") && number < s.getDouble("minimum")) {
                errors.add("$path: at least ${num(s.getDouble("minimum"))}")
            }
            if (s.has("maximum") && number > s.getDouble("maximum")) {
                errors.add("$path: at most ${num(s.getDouble("maximum"))}")
            }
        }
        // Missing string bounds default to 0 and 100000. The message always shows the effective
        // range, such as "0-100000 characters".
        if (o is String && (o.length < s.optInt("minLength", 0) || o.length > s.optInt("maxLength", 100000))) {
            errors.add("$path: ${s.optInt("minLength", 0)}-${s.optInt("maxLength", 100000)} characters")
        }
        // The format is checked with ZoneId.of, so region ids and offsets such as "UTC" or
        // "+02:00" pass and unknown text fails.
        if (o is String && s.optString("format") == "timezone" && runCatching { ZoneId.of(o) }.isFailure) {
            errors.add("$path: not a time zone")
        }
        if (o is JSONArray) {
            // Without a declared maxItems, the upper bound defaults to 1000.
            if (o.length() < s.optInt("minItems", 0) || o.length() > s.optInt("maxItems", 1000)) {
                errors.add("$path: wrong number of items")
            }
            s.optJSONObject("items")?.let { items ->
                for (index in 0 until o.length()) validate(items, o.get(index), "$path[$index]", errors)
            }
        }
        if (o is JSONObject) {
            val properties = s.optJSONObject("properties") ?: JSONObject()
            // Each missing required name is reported once. Unknown keys are reported and not
            // descended into, while known keys are validated against their own schema.
            for (name in strings(s.optJSONArray("required") ?: JSONArray())) {
                if (!o.has(name)) errors.add("$path.$name: required")
            }
            for (key in o.keys()) {
                if (!properties.has(key)) {
                    errors.add("$path.$key: unknown blank")
                    continue
                }
                validate(properties.getJSONObject(key), o.get(key), "$path.$key", errors)
            }
        }
        return errors
    }

    /** Numbers compare by value, so 1 and 1.0 are the same enum value. */
    private fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /**
     * Whole numbers print without a fraction, so 5.0 gives "5" and 2.5 gives "2.5".
     */
    private fun num(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

    /**
     * Fills the package's blanks from [config], then [local], then the defaults. Every key
     * in [config] must be a blank, and the result must fit config_schema.
     */
    fun fill(p: Package, config: JSONObject?, local: JSONObject? = null): JSONObject {
        // Each blank takes its value from config first, then local, then defaults. With config
        // {room:"hall"} and defaults {room:"kitchen", threshold:3}, the result is {room:"hall",
        // threshold:3}. A blank found in none of the three is left out, and validate then reports
        // it if it is required.
        val schemaProperties = p.configSchema.optJSONObject("properties") ?: JSONObject()
        val merged = JSONObject()
        for (property in schemaProperties.keys()) {
            when {
                config != null && config.has(property) -> merged.put(property, config.get(property))
                local != null && local.has(property) -> merged.put(property, local.get(property))
                p.defaults.has(property) -> merged.put(property, p.defaults.get(property))
            }
        }
        // Unknown keys are rejected only in config. Keys in local that are not blanks are simply
        // never read, because the loop above visits schema properties only.
        if (config != null) for (key in config.keys())
            if (!schemaProperties.has(key)) throw Bad("$key isn't a blank in ${p.name}.")
        // Only the first problem is thrown, prefixed with "Blank".
        validate(p.configSchema, merged).firstOrNull()?.let { throw Bad("Blank $it") }
        return merged
    }

    /**
     * Replaces placeholders: a lone `$flow` becomes the flow id, `$input` the value from
     * [config], and `$watch` the id from [watchIds]; a missing value becomes JSON null.
     */
    fun resolve(value: Any?, config: JSONObject?, watchIds: Map<String, String>?): Any? {
        if (value is JSONObject) {
            // A `$flow` object becomes its id only when `$flow` is the sole key.
            if (value.has("\$flow") && value.length() == 1)
                return value.getString("\$flow")
            // `$input` is replaced whenever a config is given, even if the object has other keys.
            // A blank missing from the config becomes JSON null. With a null config, the object is
            // copied unchanged.
            if (value.has("\$input") && config != null) return config.opt(value.getString("\$input")) ?: JSONObject.NULL
            // compile always passes null watchIds, so `$watch` objects stay in place in the Plan.
            if (value.has("\$watch") && watchIds != null)
                return watchIds[value.getString("\$watch")] ?: JSONObject.NULL
            val result = JSONObject()
            // A new object or array is built at every level, so the package definition itself is
            // never changed.
            for (key in value.keys()) result.put(key, resolve(value.get(key), config, watchIds))
            return result
        } else if (value is JSONArray) {
            val result = JSONArray()
            for (index in 0 until value.length()) result.put(resolve(value.get(index), config, watchIds))
            return result
        }
        return value
    }

    /**
     * Compiles a checked package with its filled [config] into the resources a phone
     * installs: watches, schedule, flows, card, native settings and tables.
     */
    fun compile(p: Package, config: JSONObject): Plan {
        // The processing object, or an empty one. check has already required each watch's request
        // and the schedule manifest that the get* calls below read.
        val processing = p.definition.optJSONObject("processing") ?: JSONObject()
        val watches = processing.optJSONArray("watches") ?: JSONArray()
        val watchEntries = (0 until watches.length()).map { i ->
            val watch = watches.getJSONObject(i)
            watch.getString("id") to (resolve(watch.getJSONObject("request"), config, null) as JSONObject)
        }
        val schedule = processing.optJSONObject("schedule")?.let {
            resolve(it.getJSONObject("manifest"), config, null) as JSONObject }
        // Each named flow's body is stored without its id.
        val flowEntries = processing.optJSONObject("workflow")
            ?.let { listOf("main" to (resolve(it, config, null) as JSONObject)) }
            ?: processing.optJSONArray("flows")?.let { flows ->
                (0 until flows.length()).map { number ->
                    val body = resolve(flows.getJSONObject(number), config, null) as JSONObject
                    val id = body.getString("id")
                    // The id is read after resolving, and then dropped from a copy made by a text
                    // round-trip. The stored body therefore has no id key.
                    val storedBody = JSONObject(body.toString()).apply { remove("id") }
                    id to storedBody
                }
            } ?: emptyList()
        // The Pet monitor's native settings are the config plus the package's classifier.
        val native = if (p.adapter == "android.dog.v1") {
            // The Pet monitor's native settings copy the filled config, with any classifier key
            // replaced by the package's processing.classifier. That classifier is not resolved. If
            // the package has no classifier, the key is simply removed.
            JSONObject(config.toString()).apply {
                remove("classifier")
                processing.optJSONObject("classifier")?.let { put("classifier", it) }
            }
        } else processing.optJSONObject("native")?.let { resolve(it, config, null) as JSONObject }
        val cardJson = p.definition.optJSONObject("ui")?.optJSONObject("card")
        val card = cardJson?.let { declared ->
            if (CardPieces.isPieces(declared)) {
                // The pieces are checked again here to obtain their calls, camera use and
                // capabilities. piecesRaw keeps its placeholders, and piecesFilled has each
                // `$input` replaced from the config.
                val usage = CardPieces.check(declared, cardScope(p.definition, processing, null))
                Card(declared.getString("title"), null, JSONObject(),
                    piecesRaw = declared,
                    piecesFilled = resolve(declared, config, null) as JSONObject,
                    calls = usage.calls, usesCamera = usage.camera,
                    cardCapabilities = usage.capabilities)
            } else {
                // An HTML card uses the text of the named asset as its template. Its data is
                // resolved, or an empty object is used when it has none.
                val html = p.definition.getJSONObject("assets")
                    .getJSONObject(declared.getString("asset")).getString("text")
                val data = declared.optJSONObject("data")?.let {
                    resolve(it, config, null) as JSONObject } ?: JSONObject()
                Card(declared.getString("title"), html, data)
            }
        }
        // Tables are parsed again from the processing object, so their column names can be passed
        // to AppletExport.check.
        val tables = AppletTables.parse(processing)
        val tableColumns = tables.associate { it.id to it.columns.keys }
        // Share steps are checked against the declared tables.
        for ((flowId, flowBody) in flowEntries) {
            val steps = flowBody.optJSONArray("steps") ?: continue
            for (position in 0 until steps.length()) {
                val step = steps.optJSONObject(position) ?: continue
                // Each share step in each compiled flow goes to AppletExport.check with its flow
                // id and position as the path, along with the table columns.
                if (step.optString("type") == "share") AppletExport.check(
                    step, "flow $flowId steps[$position] (share)", tableColumns,
                    true, CardPiecesBadReference(CardPieces))
            }
        }
        return Plan(watchEntries, schedule, flowEntries, card, native, config,
            tables, PortalTables.portalIsInterface(p.definition))
    }

    /** Every `photo` step whose camera is a LAN camera (`lan:`). */
    fun lanPhotos(plan: Plan): List<JSONObject> = plan.flows.flatMap { (_, flow) ->
        val steps = flow.optJSONArray("steps") ?: JSONArray()
        (0 until steps.length()).mapNotNull { steps.optJSONObject(it) }
            .filter { step ->
                step.optString("type") == "photo" &&
                    step.optString("camera").startsWith("lan:")
            }
    }

    /**
     * The capabilities a compiled [plan] uses. [grantsFor] maps a watch's data sources
     * and camera to grants, [callCap] maps an endpoint call to a capability, and
     * [workflowScopes] gives a flow body's scopes.
     */
    fun derived(
        plan: Plan,
        grantsFor: (sources: List<String>, camera: String?) -> Iterable<String>,
        callCap: (endpoint: String) -> String?,
        workflowScopes: (Any) -> Iterable<String>
    ): Set<String> {
        // The result is the union of all capability names the plan implies. Order does not matter,
        // and repeated names collapse.
        val scopes = mutableSetOf<String>()
        for ((_, request) in plan.watches) {
            scopes += "watches"
            // Listening through a LAN camera needs its video and audio grants.
            if (WatchRules.soundSources(request.optJSONObject("sound")).any { it.startsWith("lan:") }) {
                // Any watch sound source named lan: adds both LAN camera grants.
                scopes += setOf("lan_camera", "lan_camera_audio")
            }
            val data = request.optJSONArray("data")?.let(::strings) ?: emptyList()
            // An empty camera counts as no camera. A JSON null is excluded by the isNull check
            // rather than by the text optString returns.
            val camera = request.optString("camera")
                .takeUnless { it.isEmpty() || request.isNull("camera") }
            scopes += grantsFor(data, camera)
            request.optJSONArray("additional_cameras")?.let { extra ->
                for (extraCamera in strings(extra))
                    // Each additional camera is mapped with the same data sources as the main
                    // camera.
                    scopes += grantsFor(data, extraCamera)
            }
            // A people key with a non-null value adds people_seen.
            if (request.has("people") && !request.isNull("people")) scopes += "people_seen"
            val ruleLists = listOfNotNull(
                request.optJSONArray("rules"),
                // A tally's rules act like the watch's own rules.
                request.optJSONObject("tally")?.optJSONArray("rules"))
            for (rules in ruleLists) {
                for (index in 0 until rules.length()) {
                    val rule = rules.optJSONObject(index) ?: continue
                    val action = rule.optJSONObject("do") ?: continue
                    // A rule whose `do` starts a flow, or calls nothing, is skipped by the
                    // continue. Otherwise the call is mapped to a capability, and a null mapping
                    // adds nothing.
                    callCap(doCall(action) ?: continue)
                        ?.let { scopes += it }
                }
            }
        }
        // Any schedule adds schedule, and each action's `do` call is mapped the same way as a
        // rule's.
        plan.schedule?.let { schedule ->
            scopes += "schedule"
            val actions = schedule.optJSONArray("actions")
            if (actions != null) {
                for (index in 0 until actions.length()) {
                    val action = actions.optJSONObject(index)?.optJSONObject("do") ?: continue
                    callCap(doCall(action) ?: continue)?.let { scopes += it }
                }
            }
        }
        // Any card adds interactions, and also adds the capabilities of its pieces, their call
        // endpoints and camera use. An HTML card has none of these extras.
        plan.card?.let { card ->
            scopes += "interactions"
            scopes += card.cardCapabilities
            for (call in card.calls) callCap(call)?.let { scopes += it }
            if (card.usesCamera) scopes += "camera"
        }
        if (lanPhotos(plan).isNotEmpty()) scopes += "lan_camera"
        // Each flow contributes its own scopes, and a wake_word trigger also adds wakewords.
        for ((_, body) in plan.flows) {
            scopes += workflowScopes(body)
            val trigger = body.optJSONObject("trigger")
            if (trigger?.optString("type") == "wake_word") scopes += "wakewords"
        }
        // Any native settings add camera. compile always gives the Pet monitor native settings.
        if (plan.native != null) scopes += "camera"
        return scopes
    }

    /**
     * The endpoint a rule or schedule `do` calls: none for a started flow, the inline
     * step's endpoint, the named call, or the method and `/v1/` path.
     */
    fun doCall(d: JSONObject): String? = when {
        // Cases are tried in order, so a flow key hides any call or path in the same object.
        d.has("flow") -> null
        // An inline step is mapped from its step type to an endpoint by FlowSteps.inlineEndpoint.
        d.has("step") -> d.optJSONObject("step")?.optString("type")
            ?.let { FlowSteps.inlineEndpoint(it) }
        // A named call is returned as is and takes precedence over path.
        d.optString("call").isNotEmpty() -> d.optString("call")
        d.has("path") -> {
            // {"path":"watches/alerts"} gives "POST /v1/watches/alerts".
            // {"method":"get","path":"/v1/x"} gives "GET /v1/x".
            val method = d.optString("method", "POST").uppercase()
            var path = d.optString("path")
            if (!path.startsWith("/v1/")) path = "/v1/" + path.trimStart('/')
            "$method $path"
        }
        else -> null
    }

    /** Whether the applet sends anything to a portal: records, tables, or a watch with a tally. */
    fun portalCapable(definition: JSONObject): Boolean {
        // Returns true if the applet declares portal records or portal tables, or has any watch
        // request carrying a tally.
        if (PortalRecords.kindOf(definition) != null) return true
        if (PortalTables.tablesOf(definition).isNotEmpty()) return true
        val processing = definition.optJSONObject("processing") ?: return false
        val watches = processing.optJSONArray("watches") ?: return false
        for (i in 0 until watches.length()) {
            if (watches.optJSONObject(i)?.optJSONObject("request")?.has("tally") == true)
                return true
        }
        return false
    }

    /** Derived capabilities the package neither requires nor lists as optional. */
    fun undeclared(p: Package, derived: Set<String>): Set<String> = derived - p.grantsFor(derived)

    /** The `processing.workflow` body, then each `processing.flows` body. */
    fun flowBodies(processing: JSONObject): List<JSONObject> {
        // The workflow comes first, then each flow in order. Entries that are not objects are
        // skipped.
        val bodies = mutableListOf<JSONObject>()
        processing.optJSONObject("workflow")?.let { bodies += it }
        processing.optJSONArray("flows")?.let { flows ->
            for (index in 0 until flows.length())
                flows.optJSONObject(index)?.let { bodies += it }
        }
        return bodies
    }

    /**
     * The scope a card's pieces are checked in: the declared watch ids, the tables'
     * columns, the first flow's steps by id and whether it is a button flow, the
     * connector supplier, the tables' column types and each flow's trigger.
     */
    fun cardScope(
        d: JSONObject,
        processing: JSONObject,
        store: ((series: String, key: String) -> CardSource?)? = null
    ): CardPieces.Scope {
        // Watch ids come from the declared watches, and entries that are not objects are skipped.
        val watchIds = processing.optJSONArray("watches")?.let { watches ->
            (0 until watches.length()).mapNotNull { watches.optJSONObject(it)?.optString("id") }.toSet()
        } ?: emptySet()
        // Table errors are swallowed here and give no tables; check reports such errors through
        // its own parse.
        val tables = runCatching { AppletTables.parse(processing) }.getOrDefault(emptyList())
        val flows = flowBodies(processing)
        // Only the first flow's trigger decides the button flag.
        val trigger = flows.firstOrNull()?.optJSONObject("trigger")?.optString("type")
        // Steps are indexed by id from the first flow only. Steps without an id are left out, a
        // repeated id keeps its last step, and the index is null when there is no flow.
        val stepIndex = flows.firstOrNull()?.let { first ->
            val steps = first.optJSONArray("steps")
            if (steps == null) emptyMap()
            else (0 until steps.length()).mapNotNull { steps.optJSONObject(it) }
                .filter { it.optString("id").isNotEmpty() }
                .associateBy { it.optString("id") }
        }
        // The watch predicate accepts only a lone `$watch` that names a declared watch. Without a
        // store, every source lookup gives null.
        return CardPieces.Scope(
            { ref -> ref is JSONObject && ref.length() == 1 &&
                ref.optString("\$watch") in watchIds },
            tables.associate { table -> table.id to table.columns.keys.toSet() },
            stepIndex,
            trigger == "button",
            store ?: { _, _ -> null },
            true,
            tables.associate { table -> table.id to table.columns.mapValues { it.value.type } },
            buildMap {
                // The same trigger map that check builds, except that flows without a string id
                // are left out instead of rejected.
                processing.optJSONObject("workflow")?.let { put("main", flowInfo(it)) }
                processing.optJSONArray("flows")?.let { collection ->
                    for (index in 0 until collection.length()) {
                        val flow = collection.optJSONObject(index) ?: continue
                        val id = flow.optString("id")
                        if (id.isNotEmpty()) put(id, flowInfo(flow))
                    }
                }
            })
    }

    /**
     * Entries that are not strings are dropped without error.
     */
    fun strings(a: JSONArray): List<String> = (0 until a.length()).mapNotNull { a.opt(it) as? String }

    /** The decoded bytes of a base64 PNG asset of the declared size, at most 1024 pixels per side. */
    internal fun pngBytes(asset: JSONObject): ByteArray {
        // The base64 text may be at most 65536 characters, and the asset must not also carry text.
        val text = asset.opt("base64") as? String ?: throw Bad("PNG needs base64.")
        if (text.length > 65536 || asset.has("text")) throw Bad("Invalid PNG payload.")
        val bytes = try {
            Base64.getDecoder().decode(text)
        } catch (failure: IllegalArgumentException) {
            throw Bad("Invalid PNG base64.")
        }
        // The PNG signature followed by the IHDR chunk header.
        val header = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82)
        // The bytes must number at least 33 and match the declared size exactly. Re-encoding them
        // must give the same text, so only the standard padded encoding passes. The first 16 bytes
        // must equal the header.
        if (bytes.size < 33 ||
            bytes.size.toDouble() != (asset.opt("size") as? Number)?.toDouble() ||
            Base64.getEncoder().encodeToString(bytes) != text ||
            !bytes.copyOfRange(0, 16).contentEquals(header)
        ) throw Bad("Invalid PNG size or header.")
        // ByteBuffer reads big-endian by default, and width and height sit at offsets 16 and 20
        // under the PNG standard. A value with the top bit set reads as negative and fails the
        // 1–1024 range.
        val buffer = ByteBuffer.wrap(bytes)
        val width = buffer.getInt(16)
        val height = buffer.getInt(20)
        if (width !in 1..1024 || height !in 1..1024) throw Bad("PNG must be at most 1024 pixels per side.")
        return bytes
    }

    /**
     * The text is hashed as its UTF-8 bytes, which is also how asset text is hashed in check.
     */
    fun sha256(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes format as their unsigned
     * value. The result is always 64 characters.
     */
    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The hash covers the canonical text, so two definitions that differ only in key order get the
     * same digest.
     */
    fun digest(v: JSONObject): String = sha256(canonical(v))

    /** JSON with object keys sorted, so equal definitions hash alike. */
    fun canonical(o: Any?): String = when {
        // Keys are sorted in natural String order at every level, while array order is kept.
        // {"b":1,"a":[true]} becomes {"a":[true],"b":1}.
        o is JSONObject -> o.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(o.get(it)) }
        o is JSONArray -> (0 until o.length()).joinToString(",", "[", "]") { canonical(o.get(it)) }
        o == null || o == JSONObject.NULL -> "null"
        // Strings are quoted and escaped by JSONObject.quote. Numbers and booleans fall through to
        // toString, so 1 and 1.0 give different text and different digests.
        o is String -> JSONObject.quote(o)
        else -> o.toString()
    }
}
