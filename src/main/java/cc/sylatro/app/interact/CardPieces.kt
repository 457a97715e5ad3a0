/*
 * Validates a card given as JSON, made of display pieces and named data sources, and reports what
 * running it needs. check walks the pieces twice. The first pass collects draft ids, the buttons'
 * into names, and the ids and labels of for_each buttons, so that sources and references can name
 * them. After the sources and card-level fields are vetted, the second pass checks each piece by
 * its type and gathers every button's call, recorded table, workflow run and camera use into a
 * Checked result. Every rejection goes through bad, which throws Bad, so the first broken rule
 * ends the check.
 */
package cc.sylatro.app.interact

import cc.sylatro.app.applets.AppletExport
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vets a pieces card's JSON against the piece catalog and what the
 * applet declares (sources, tables, steps, flows).
 */
object CardPieces {

    /**
     * Carries the place in the card, like pieces[1] (status).tone, followed by the rule that place
     * broke; TablePieces and AppletExport failures arrive as the same exception.
     */
    class Bad(message: String) : Exception(message)

    /** What one button calls, records or runs. */
    private class ButtonUse(
        val call: Pair<String, String>?,
        val record: String?,
        val workflow: Boolean,
        val camera: Boolean = false,
    )

    /** What a checked card uses. */
    class Checked(
        /** Capabilities the card's calls owe. */
        val capabilities: Set<String>,
        /** Tables the card's buttons write to. */
        val records: Set<String>,
        /** True when some button runs the workflow. */
        val runsWorkflow: Boolean,
        /** Every "METHOD path" the card reads or uses. */
        val calls: List<String>,
        /** True when some button captures a photo into a table. */
        val camera: Boolean,
    )

    /**
     * What the surroundings know about the applet. Tables map each
     * table id to its column names (record rows may set at most these).
     */
    class Scope(
        val watch: (Any?) -> Boolean,
        val tables: Map<String, Set<String>>,
        /** The workflow's steps by id, or null when there is no workflow. */
        val steps: Map<String, JSONObject>?,
        /** True when the workflow has a button trigger. */
        val buttonWorkflow: Boolean,
        /** Capability a call owes, or null. */
        val callCap: (method: String, path: String) -> String?,
        /** True when the card lives in an installed applet. */
        val packaged: Boolean,
        /** Each declared column's type. */
        val columnTypes: Map<String, Map<String, String>>,
        /** The workflow's flows: id to (trigger, the values it takes). */
        val flows: Map<String, Pair<String, Set<String>>>?,
    )

    /**
     * Returns Nothing, so it can stand on the right of ?: and Kotlin narrows the checked value
     * afterwards, as in "as? JSONArray ?: bad(...)".
     */
    internal fun bad(message: String): Nothing = throw Bad(message)

    /**
     * Only checks that the key exists; whether the card is valid is left to check.
     */
    fun isPieces(obj: JSONObject?): Boolean = obj != null && obj.has("pieces")

    /**
     * Two passes over the pieces are needed because a source of kind batch or reply, and any
     * {"$draft"} reference, may name something declared in a piece that comes later in the list.
     * Throws Bad on the first problem, so a card either passes whole or yields no Checked at all.
     */
    fun check(card: JSONObject, scope: Scope): Checked {
        val raw = card.toString()
        /**
         * Measured in UTF-8 bytes of the serialized card, not characters. For example, 6000
         * characters that take 3 bytes each are 18000 bytes and fail, even though they are far
         * below 16384 characters.
         */
        if (raw.toByteArray(Charsets.UTF_8).size > 16384) bad("The card is larger than 16 KB.")
        /**
         * Besides its own fields, a card may carry the envelope fields; any other key fails at
         * once, before pieces or sources are looked at.
         */
        for (k in card.keys()) if (k !in CARD_FIELDS && k !in ENVELOPE) bad("$k isn't a field of a pieces card (${CARD_FIELDS.joinToString()}).")

        val caps = mutableSetOf<String>()
        val recordTables = mutableSetOf<String>()
        /**
         * A list, not a set: it keeps the order calls are found in (sources first, then buttons),
         * and the same call appears once per place that uses it.
         */
        val calls = mutableListOf<String>()
        var runsWorkflow = false
        var camera = false

        /**
         * A missing sources field counts as no sources. An explicit JSON null is stored by
         * org.json as JSONObject.NULL, which is not a JSONObject, so it fails the next line.
         */
        val sources = card.opt("sources") ?: JSONObject()
        if (sources !is JSONObject) bad("sources must be an object of named sources.")
        if (sources.length() > 8) bad("Use at most 8 sources.")

        /**
         * Besides the type test, the 1-24 bound is checked separately, because an empty list is
         * still a JSONArray.
         */
        val pieces = card.opt("pieces") as? JSONArray ?: bad("pieces must be a list of 1-24 pieces.")
        if (pieces.length() !in 1..24) bad("Use 1-24 pieces.")

        // Draft ids, the buttons' into names and the ids/labels of
        // for_each buttons, gathered before the sources that name them.
        val intos = mutableSetOf<String>()
        /**
         * Draft ids, gathered here so that a text or value in any piece can use {"$draft": id},
         * whichever piece comes first.
         */
        val drafts = mutableSetOf<String>()
        /**
         * Holds both the id and the label of each for_each button, so a batch source may name the
         * button either way.
         */
        val batches = mutableSetOf<String>()
        for (pi in 0 until pieces.length()) {
            val p = pieces.opt(pi)
            // Only this pass rejects non-objects, so the second pass can call getJSONObject
            // without a type failure.
            if (p !is JSONObject) bad("pieces[$pi] must be an object.")
            if (p.optString("type") == "draft") {
                val did = p.opt("id")
                // Only the draft id is checked in this pass; the draft's other fields wait for the
                // second pass like any other piece.
                if (did !is String || !NAME.matches(did)) bad("pieces[$pi] (draft): id must be a short lowercase name.")
                // Set.add returns false on a repeat, so the second draft with the same id fails
                // here.
                if (!drafts.add(did)) bad("pieces[$pi]: draft id $did is used twice.")
                continue
            }
            val buttons = if (p.optString("type") == "buttons") p.optJSONArray("items") else null
            if (buttons == null) continue
            for (bi in 0 until buttons.length()) {
                // Non-object buttons are skipped in this loop; the buttons branch of the second
                // pass rejects them with a proper message.
                val b = buttons.optJSONObject(bi) ?: continue
                // Only a for_each flow button can be named by a batch source; ids or labels that
                // aren't strings are ignored here and rejected later by button().
                if (b.optJSONObject("do")?.has("for_each") == true) {
                    b.opt("id").let { if (it is String) batches.add(it) }
                    b.opt("label").let { if (it is String) batches.add(it) }
                }
            }
            // A second loop, kept separate from the batch scan above; it checks the into names
            // that later become reference roots.
            for (bi in 0 until buttons.length()) {
                val into = buttons.optJSONObject(bi)?.opt("into") as? String ?: continue
                if (!NAME.matches(into)) bad("pieces[$pi].items[$bi].into must be a short lowercase name.")
                // An into name must be unique across buttons and may share its name with a source
                // only when that source is {"reply": <same name>}. Example: into "answer" passes
                // with sources {"answer": {"reply": "answer"}} but fails with sources {"answer":
                // {"table": "log"}}.
                if (!intos.add(into) || (sources.has(into) && sources.optJSONObject(into)
                        ?.optString("reply") != into)
                ) {
                    bad("pieces[$pi].items[$bi].into: $into names another source already.")
                }
            }
        }
        /**
         * Runs after the first pass, so batch and reply sources can be checked against the
         * collected batches and intos.
         */
        for (name in sources.keys()) {
            if (!NAME.matches(name)) bad("sources: $name must be a short lowercase name.")
            val src = sources.opt(name)
            if (src !is JSONObject) bad("sources.$name must be an object.")
            // source() returns a (method, path) pair only for a call source; the other kinds
            // return null and add no call or capability.
            val read = source(name, src, scope, intos, batches) ?: continue
            calls.add("${read.first} ${read.second}")
            // A call with no capability in callCap adds nothing to caps, but it is still listed in
            // calls.
            scope.callCap(read.first, read.second)?.let { caps.add(it) }
        }
        // Names a reference may start with: the sources and the buttons' into names.
        val sourceNames = sources.keys().asSequence().toSet() + intos

        /**
         * Must be parsed as an Int: 60.5, or text like "60", fails, and so does anything outside
         * 30-86400.
         */
        val freshTtl = card.opt("fresh_s")
        if (freshTtl != null && !(freshTtl is Int && freshTtl in 30..86400)) {
            bad("fresh_s must be a whole number from 30 to 86400.")
        }

        val states = card.opt("states")
        if (states != null) {
            if (states !is JSONObject) bad("states must be an object like {\"empty\": \"Nothing yet.\"}.")
            for (s in states.keys()) {
                // "ready" is a known state but can't be given custom text, so both the error test
                // and the listed choices leave it out.
                if (s !in STATES || s == "ready") {
                    bad("states.$s isn't a card state (${STATES.filter { it != "ready" }.joinToString()}).")
                }
                // The state text may use references and drafts just as piece text does.
                text(states.opt(s), sourceNames, drafts, "states.$s", required = true)
            }
        }
        val title = card.opt("title")
        /**
         * A title made only of spaces is rejected too, since isBlank counts it as empty.
         */
        if (title != null && (title !is String || title.isBlank() || title.length > 80)) {
            bad("title must be 1-80 characters.")
        }

        for (pi in 0 until pieces.length()) {
            // Safe after the first pass, which rejected every non-object piece.
            val piece = pieces.getJSONObject(pi)
            val type = piece.opt("type") as? String
                ?: bad("pieces[$pi] needs a type: ${PIECES.keys.joinToString()}.")
            // PIECES keeps its declaration order, so the listed choices in these messages always
            // read in the same order.
            val allowed = PIECES[type]
                ?: bad("pieces[$pi]: unknown piece $type. Pieces: ${PIECES.keys.joinToString()}.")
            val at = "pieces[$pi] ($type)"
            // Every piece also accepts type and only_if; all other keys must be in that piece
            // type's entry in PIECES.
            for (k in piece.keys()) if (k != "type" && k != "only_if" && k !in allowed) {
                bad("$at: $k isn't a field of $type (${allowed.joinToString()}).")
            }
            // only_if conditions see source and into names but not drafts, since condition() only
            // takes the reference roots.
            piece.opt("only_if")?.let { condition(it, sourceNames, at) }
            when (type) {
                "header" -> {
                    // All three header texts are optional, so a header with none of them passes.
                    text(piece.opt("title"), sourceNames, drafts, "$at.title")
                    text(piece.opt("text"), sourceNames, drafts, "$at.text")
                    text(piece.opt("eyebrow"), sourceNames, drafts, "$at.eyebrow")
                }
                "note" -> text(piece.opt("text"), sourceNames, drafts, "$at.text", required = true)
                "text" -> text(piece.opt("text"), sourceNames, drafts, "$at.text", required = true)
                "status" -> {
                    text(piece.opt("text"), sourceNames, drafts, "$at.text", required = true)
                    // tone is optional; when present it must be one of TONES.
                    piece.opt("tone").let { tone ->
                        if (tone != null && tone !in TONES) bad("$at.tone must be ${TONES.joinToString()}.")
                    }
                }
                "metrics" -> {
                    // A cast failure and a wrong length have separate messages, so an object given
                    // where the list belongs is reported as the wrong type.
                    val items = piece.opt("items") as? JSONArray ?: bad("$at.items must be a list of 1-6 tiles.")
                    if (items.length() !in 1..6) bad("$at.items must hold 1-6 tiles.")
                    for (ti in 0 until items.length()) {
                        val tile = items.opt(ti) as? JSONObject ?: bad("$at.items[$ti] must be {label, value}.")
                        // Every tile field is listed here, and only label and value are required.
                        for (k in tile.keys()) if (k !in setOf("label", "value", "format", "unit", "empty", "currency", "words")) {
                            bad("$at.items[$ti]: $k isn't a tile field (label, value, format, unit, empty, currency, words).")
                        }
                        text(tile.opt("label"), sourceNames, drafts, "$at.items[$ti].label", required = true)
                        // Unlike label, a value may be a reference, a plain value or a list of up
                        // to 50.
                        value(tile.opt("value"), sourceNames, drafts, "$at.items[$ti].value", required = true)
                        tile.opt("format").let { f -> if (f != null && f !in FORMATS) bad("$at.items[$ti].format must be one of ${FORMATS.joinToString()}.") }
                        (tile.opt("unit") as? String)?.let { u -> if (u.length > 12) bad("$at.items[$ti].unit is at most 12 characters.") }
                        text(tile.opt("empty"), sourceNames, drafts, "$at.items[$ti].empty")
                        // A currency given as text must be exactly three capital letters (for
                        // example, "EUR" passes and "eur" fails). Anything else is vetted as a
                        // value, so a reference such as {"$source": "prices.code"} is accepted.
                        tile.opt("currency").let { c ->
                            if (c != null) {
                                if (c is String) {
                                    if (!Regex("^[A-Z]{3}$").matches(c)) bad("$at.items[$ti].currency must be a 3-letter code.")
                                } else {
                                    value(c, sourceNames, drafts, "$at.items[$ti].currency", required = true)
                                }
                            }
                        }
                    }
                }
                "table" -> {
                    // rows is required, and goes through value(), so it may be a reference to a
                    // source or an inline list of at most 50 rows.
                    checkList(piece, sourceNames, drafts, at, "rows")
                    text(piece.opt("empty"), sourceNames, drafts, "$at.empty")
                    // A missing owner_delete passes; one that is present must be a JSON boolean,
                    // not text like "true".
                    piece.opt("owner_delete").let { v ->
                        if (v != null && v !is Boolean) bad("$at.owner_delete must be true or false.")
                    }
                    val cols = piece.opt("columns") as? JSONArray
                        ?: bad("$at.columns must be a list of 1-6 columns {key, label, format}.")
                    if (cols.length() !in 1..6) bad("$at.columns must hold 1-6 columns.")
                    // Each column must be an object, use only the listed keys, and have a label.
                    for (ci in 0 until cols.length()) {
                        val col = cols.opt(ci) as? JSONObject ?: bad("$at.columns[$ci] must be {key, label, format}.")
                        for (k in col.keys()) if (k !in setOf("key", "label", "format", "words", "currency")) {
                            bad("$at.columns[$ci]: $k isn't a column field (key, label, format, words, currency).")
                        }
                        val k = col.opt("key")
                        // The literal "$key" lets a column show an object's keys. Otherwise the
                        // key is a single field name: SEGMENT allows no dots, so "a.b" fails.
                        if ((k !is String || (k != "\$key" && !SEGMENT.matches(k)))) {
                            bad("$at.columns[$ci].key must name a field of each row (or \$key for an object's keys).")
                        }
                        text(col.opt("label"), sourceNames, drafts, "$at.columns[$ci].label", required = true)
                        col.opt("format")?.let { f -> if (f !in FORMATS) bad("$at.columns[$ci].format must be one of ${FORMATS.joinToString()}.") }
                    }
                    // The remaining table checks are delegated to TablePieces, which gets the
                    // piece, its place, what TablePieces.tableOf finds for the rows given the
                    // card's sources, and the scope.
                    TablePieces.checkTable(piece, at, TablePieces.tableOf(piece.opt("rows"), sources), scope)
                }
                "gallery" -> {
                    checkList(piece, sourceNames, drafts, at, "photos")
                    checkKey(piece, at, "caption")
                    checkFmt(piece, at, "caption_format")
                    // A gallery shows at most 24 photos, the same ceiling a photos source has.
                    checkLimit(piece, at, 24)
                    checkTxt(piece, sourceNames, drafts, at, "empty")
                    // As with a table, further gallery checks are delegated to TablePieces, using
                    // what tableOf finds for the photos.
                    TablePieces.checkGallery(piece, at, TablePieces.tableOf(piece.opt("photos"), sources), scope)
                }
                "timeline" -> {
                    checkList(piece, sourceNames, drafts, at, "items")
                    // time and label are required names of fields in each timeline item; detail is
                    // optional.
                    checkKey(piece, at, "time", required = true)
                    checkKey(piece, at, "label", required = true)
                    checkKey(piece, at, "detail")
                    checkFmt(piece, at, "label_format")
                    // label_words, when given, must map 1-32 raw values to display words.
                    checkWords(piece, at, "label_words")
                    checkFmt(piece, at, "time_format")
                    // A timeline may show at most 20 items.
                    checkLimit(piece, at, 20)
                    checkTxt(piece, sourceNames, drafts, at, "empty")
                }
                "people" -> {
                    checkList(piece, sourceNames, drafts, at, "items")
                    // Only name is required; status and time name optional fields of each person
                    // item.
                    checkKey(piece, at, "name", required = true)
                    checkKey(piece, at, "status")
                    checkKey(piece, at, "time")
                    checkTxt(piece, sourceNames, drafts, at, "empty")
                }
                "devices" -> {
                    checkList(piece, sourceNames, drafts, at, "items")
                    // Each device needs a name field; kind, availability and checked_at are
                    // optional field names.
                    checkKey(piece, at, "name", required = true)
                    checkKey(piece, at, "kind")
                    checkKey(piece, at, "availability")
                    checkKey(piece, at, "checked_at")
                    checkTxt(piece, sourceNames, drafts, at, "empty")
                }
                "video" -> {
                    checkList(piece, sourceNames, drafts, at, "video")
                    // The video itself is required (checkList defaults to required) and the poster
                    // is not.
                    checkList(piece, sourceNames, drafts, at, "poster", required = false)
                    checkTxt(piece, sourceNames, drafts, at, "caption")
                    checkTxt(piece, sourceNames, drafts, at, "empty")
                }
                "draft" -> {
                    // The draft's id was already checked in the first pass, so only label, value
                    // and max remain.
                    checkTxt(piece, sourceNames, drafts, at, "label")
                    value(piece.opt("value"), sourceNames, drafts, "$at.value")
                    // max must be parsed as an Int from 1 to 4096.
                    piece.opt("max")?.let { m -> if (!(m is Int && m in 1..4096)) bad("$at.max must be 1-4096.") }
                }
                "buttons" -> {
                    val items = piece.opt("items") as? JSONArray ?: bad("$at.items must be a list of 1-4 buttons.")
                    // A buttons piece holds 1-4 buttons; each is vetted by button(), whose result
                    // is added into the card's totals below.
                    if (items.length() !in 1..4) bad("$at.items must hold 1-4 buttons.")
                    for (bi in 0 until items.length()) {
                        val b = items.opt(bi) as? JSONObject ?: bad("$at.items[$bi] must be {label, do}.")
                        val u = button(b, sourceNames, drafts, scope, "$at.items[$bi]")
                        // Only call buttons report a (method, path); for a path given as a list,
                        // the path here is already the shape with each reference replaced by "x0".
                        u.call?.let { (method, path) ->
                            calls.add("$method $path")
                            scope.callCap(method, path)?.let { caps.add(it) }
                            // An OCR call whose body carries gallery_id also owes the "gallery"
                            // capability, on top of whatever callCap reports for the call.
                            if (method == "POST" && path == "/v1/ocr" && b.optJSONObject("do")?.optJSONObject("body")?.has("gallery_id") == true) {
                                caps.add("gallery")
                            }
                        }
                        u.record?.let { recordTables.add(it) }
                        // Once set, runsWorkflow and camera stay true; a later button that doesn't
                        // use them can't clear them.
                        if (u.workflow) runsWorkflow = true
                        if (u.camera) camera = true
                    }
                }
            }
        }
        /**
         * The sets are built while checking, so duplicate capabilities or tables across buttons
         * collapse into one entry.
         */
        return Checked(caps, recordTables, runsWorkflow, calls, camera)
    }

    /** Vets one button; returns what it calls, records or runs. */
    private fun button(b: JSONObject, refs: Set<String>, drafts: Set<String>, scope: Scope, at: String): ButtonUse {
        // The do keys are tried in a fixed order (refresh, pause_applet, run_workflow, flow,
        // record, step, camera), and anything else is read as a call. The first key present
        // decides the kind, so {"refresh": true, "flow": …} fails on refresh's length check.
        for (k in b.keys()) if (k !in BUTTON) bad("$at: $k isn't a button field (id, label, style, do, confirm, into, only_if).")
        // id is optional, but when given it follows the same short lowercase form as source and
        // draft names.
        b.opt("id")?.let { if (it !is String || !NAME.matches(it)) bad("$at.id must be a short lowercase name.") }
        val label = b.opt("label")
        // Labels longer than 24 characters fail, as do missing, blank or non-text ones.
        if (label !is String || label.isBlank() || label.length > 24) bad("$at.label must be 1-24 characters.")
        b.opt("style")?.let { s -> if (s !in STYLES) bad("$at.style must be ${STYLES.joinToString()}.") }
        b.opt("confirm")?.let { c ->
            if (c !is String || c.isBlank() || c.length > 200) bad("$at.confirm must be a question of 1-200 characters.")
        }
        // A button's only_if tests a source or into value, like a piece's.
        b.opt("only_if")?.let { condition(it, refs, at) }
        val action = b.opt("do") as? JSONObject
            ?: bad("$at.do is required: refresh, pause_applet, run_workflow, flow, record, camera, step (a share step) or a call {method, path, body}.")
        // into is read once here because several kinds below refuse it.
        val into = b.opt("into") as? String
        if (action.has("refresh")) {
            // Must be exactly {"refresh": true}: an extra key, or false, fails.
            if (action.length() != 1 || action.opt("refresh") != true) {
                bad("$at.do: {\"refresh\": true}.")
            }
            return ButtonUse(null, null, false)
        }
        if (action.has("pause_applet")) {
            if (action.length() != 1 || action.opt("pause_applet") != true) bad("$at.do: {\"pause_applet\": true}.")
            // This and run_workflow return no call or record; only run_workflow sets the workflow
            // flag.
            if (!scope.packaged) bad("$at: pause_applet works on an installed applet's card only.")
            return ButtonUse(null, null, false)
        }
        if (action.has("run_workflow")) {
            if (action.length() != 1 || action.opt("run_workflow") != true) bad("$at.do: {\"run_workflow\": true}.")
            // Requires a workflow with a button trigger, as Scope reports.
            if (!scope.buttonWorkflow) bad("$at: run_workflow needs the applet's workflow to have a button trigger.")
            return ButtonUse(null, null, true)
        }
        if (action.has("flow")) {
            // flowDo throws on any problem with the flow, its batch or its values; when it
            // returns, only the into rule is left to check.
            flowDo(action, refs, drafts, scope, at)
            if (into != null) bad("$at: into goes with a call button.")
            return ButtonUse(null, null, false)
        }
        if (action.has("record")) {
            // Only record and row may appear, so a method or body next to record fails here
            // instead of being ignored.
            val unknown = action.keys().asSequence().firstOrNull { it !in setOf("record", "row") }
            if (unknown != null) bad("$at.do: $unknown doesn't go with record (record, row).")
            val name = action.optString("record")
            // optString yields "" when record is missing, and the lookup then fails with the same
            // message as for an unknown table.
            val cols = scope.tables[name]
                ?: bad("$at.do.record must name a table in processing.tables.")
            val row = action.opt("row") as? JSONObject
                ?: bad("$at.do.row must be an object of column → value.")
            // Each row sets 1-16 columns, and every column must be declared for that table in
            // scope.tables.
            if (row.length() !in 1..16) bad("$at.do.row must set 1-16 columns.")
            for (k in row.keys()) {
                if (k !in cols) bad("$at.do.row: $k isn't a column of $name (${cols.joinToString()}).")
                // In an installed applet a lone {"$input"} is allowed as a column value; elsewhere
                // it fails as an unknown reference.
                value(row.opt(k), refs, drafts, "$at.do.row.$k", checkInput = scope.packaged)
            }
            if (into != null) bad("$at: into goes with a call button.")
            // The table name is reported so check can list it among the tables this card writes
            // to.
            return ButtonUse(null, name, false)
        }
        if (action.has("step")) {
            // A button may run a single inline share step, and only in an
            // installed applet.
            if (action.length() != 1) bad("$at.do: {\"step\": {\"type\": \"share\", …}}.")
            val step = action.opt("step") as? JSONObject
                ?: bad("$at.do.step must be a step object, like {\"type\": \"share\", \"table\": \"items\", \"as\": \"csv\"}.")
            // Only type "share" passes here; any other step type is refused with a pointer to
            // run_workflow.
            if (step.opt("type") != "share") bad("$at.do.step: a card button may run a share step only (for other steps use run_workflow).")
            if (!scope.packaged) bad("$at: a share step works on an installed applet's card only.")
            if (into != null) bad("$at: into goes with a call button.")
            // The share step's own fields are checked by AppletExport against the declared tables,
            // and its failures are turned into Bad through bad.
            AppletExport.check(step, "$at.do.step", scope.tables) { bad(it) }
            return ButtonUse(null, null, false)
        }
        if (action.has("camera")) {
            // camera must be the only key in do, and into is refused as for the other non-call
            // kinds.
            if (action.length() != 1) bad("$at.do: camera goes alone, as {\"camera\": {\"table\": …}}.")
            if (into != null) bad("$at: into goes with a call button.")
            // TablePieces checks the camera object and calls back into value() for its values,
            // with {"$input"} allowed only in an installed applet. What it returns is reported as
            // the table the button records into, along with the camera flag.
            val table = TablePieces.checkCamera(action.opt("camera"), "$at.do.camera", scope) { v, f ->
                value(v, refs, drafts, f, checkInput = scope.packaged)
            }
            return ButtonUse(null, table, false, true)
        }
        // Every non-call kind has returned by now, so a do without path matches nothing.
        if (!action.has("path")) {
            bad("$at.do must be refresh, pause_applet, run_workflow, flow, record, camera, step (a share step) or a call {method, path, body}.")
        }
        val unknown = action.keys().asSequence().firstOrNull { it !in setOf("method", "path", "query", "body") }
        if (unknown != null) bad("$at.do: $unknown isn't part of a call (method, path, query, body).")
        // method defaults to POST when there is a body and GET otherwise, and is upper-cased, so
        // "post" passes as POST.
        val method = action.optString("method", if (action.has("body")) "POST" else "GET").uppercase()
        if (method !in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) {
            bad("$at.do.method must be GET, POST, PUT, PATCH or DELETE.")
        }
        // The path is text or, in an installed applet, a list of text parts
        // with {"$watch"} / {"$input"} references between slashes.
        val pathValue = action.opt("path")
        val path: String
        if (pathValue is String) {
            path = pathValue
        } else if (pathValue is JSONArray) {
            if (!scope.packaged) bad("$at.do.path must be text.")
            // A list path has 2-8 parts, which is enough for text, a reference and closing text.
            if (pathValue.length() !in 2..8) bad("$at.do.path must be 2-8 parts.")
            for (i in 0 until pathValue.length()) {
                if (pathValue.opt(i) is JSONObject) {
                    // opt(-1) yields null, so a reference as the very first part always fails.
                    // Example: [{"$watch": …}, "/state"] fails, while ["/v1/devices/", {"$watch":
                    // …}, "/state"] passes.
                    val before = pathValue.opt(i - 1) as? String
                    if (before == null || !before.endsWith("/")) {
                        bad("$at.do.path[$i]: a reference must follow text that ends with /.")
                    }
                    // A reference may end the path; only a reference that isn't last needs
                    // following text starting with /.
                    if (i + 1 < pathValue.length()) {
                        val after = pathValue.opt(i + 1) as? String
                        if (after == null || !after.startsWith("/")) {
                            bad("$at.do.path[$i]: the text after a reference must start with /.")
                        }
                    }
                }
            }
            // Each reference stands as "x0" in the path the call is known by.
            val shape = (0 until pathValue.length()).joinToString("") { i ->
                val part = pathValue.opt(i)
                // Text parts are kept as they are; numbers and other non-objects fall through to
                // the next check and fail.
                if (part is String) part
                else {
                    val ref = part as? JSONObject ?: bad("$at.do.path[$i] must be text or a reference.")
                    // Each reference must be exactly one key, $watch or $input. Its value isn't
                    // checked here, only replaced with x0.
                    if (ref.length() != 1 || (!ref.has("\$watch") && !ref.has("\$input"))) {
                        bad("$at.do.path[$i] must be text or a {\"\$watch\"} / {\"\$input\"} reference.")
                    }
                    "x0"
                }
            }
            // Example: ["/v1/devices/", {"$input": "d"}, "/state"] becomes "/v1/devices/x0/state",
            // the path recorded in calls and passed to callCap.
            path = shape
        } else {
            // Anything other than text or a list (or a list outside an installed applet) never
            // reaches this call's result.
            bad("$at.do.path must be text, like \"/v1/flashlight\".")
        }
        // body and query are only tested for being objects; their contents aren't checked.
        action.opt("body")?.let { if (it !is JSONObject) bad("$at.do.body must be an object.") }
        action.opt("query")?.let { if (it !is JSONObject) bad("$at.do.query must be an object.") }
        return ButtonUse(method to path, null, false)
    }

    // Vets a button's do.flow: the flow it starts, its for_each batch and
    // the values it passes.
    private fun flowDo(action: JSONObject, refs: Set<String>, drafts: Set<String>, scope: Scope, at: String) {
        // Checks the allowed keys before anything else, so a misspelled key is reported ahead of
        // other faults.
        val unknown = action.keys().asSequence().firstOrNull { it !in setOf("flow", "with", "for_each", "only_if", "max", "progress") }
        if (unknown != null) bad("$at.do: $unknown doesn't go with flow (flow, with, for_each, only_if, max, progress).")
        if (!scope.packaged) bad("$at: do.flow works on an installed applet's card only.")
        // Accepts a bare id or {"$flow": id} with nothing else in it. Anything else yields null
        // and fails with the {"$flow"} form in the message.
        val flowName = action.opt("flow").let {
            when (it) {
                is String -> it
                is JSONObject -> if (it.length() == 1) it.opt("\$flow") as? String else null
                else -> null
            }
        } ?: bad("$at.do.flow must be {\"\$flow\": \"<id in processing.flows>\"}.")
        // The message lists the known flow ids only when there are some; with no flows declared it
        // names just the missing one.
        val flow = (scope.flows ?: emptyMap())[flowName]
            ?: bad("$at.do.flow: $flowName isn't a flow in processing.flows${(scope.flows ?: emptyMap()).takeIf(Map<*, *>::isNotEmpty)?.keys?.joinToString()?.let { " ($it)" } ?: ""}.")
        val (trigger, receives) = flow
        // Only flows triggered by called or button may start from a button; any other trigger
        // fails.
        if (trigger != "called" && trigger != "button") {
            bad("$at.do.flow: flow $flowName has a $trigger trigger; a button starts only a called or button flow.")
        }
        val batch = action.has("for_each")
        if (batch) {
            val each = action.opt("for_each") as? JSONObject
            // for_each takes exactly one key, $source, whose path must start with a source or into
            // name.
            if (each == null || each.length() != 1 || !each.has("\$source")) {
                bad("$at.do.for_each must be {\"\$source\": \"<source>\"}: a list or a table.")
            }
            sourcePath(each.opt("\$source"), refs, "$at.do.for_each")
            // max caps the batch at 1-200 elements, parsed as an Int.
            action.opt("max").let { m -> if (m != null && !(m is Int && m in 1..200)) bad("$at.do.max must be 1-200.") }
            action.opt("progress").let { p ->
                if (p != null && (p !is String || p.isBlank() || p.length > 24)) {
                    bad("$at.do.progress must be 1-24 characters, like \"Reading\".")
                }
            }
            // only_if tests each element, reusing the source-condition
            // grammar with the synthetic source "item".
            action.opt("only_if")?.let { oi ->
                val o = oi as? JSONObject ?: bad("$at.do.only_if must be {\"item\": \"<field>\", \"is\": …}.")
                val k = o.opt("item") as? String
                // The field may be a dotted path; each segment is checked against SEGMENT, so
                // "meta.state" passes and "meta..state" fails.
                if (k == null || !k.split('.').all(SEGMENT::matches)) {
                    bad("$at.do.only_if.item must name a field of each element, like \"status\".")
                }
                val tests = o.keys().asSequence().filter { it != "item" }.toList()
                // The same one-test rule as a source condition, checked here so the message names
                // do.only_if.
                if (tests.size != 1 || tests[0] !in TESTS) bad("$at.do.only_if needs exactly one test: ${TESTS.joinToString()}.")
                // Works on a copy, so removing item doesn't change the card the caller holds.
                // Example: {"item": "status", "is": "open"} becomes {"is": "open", "source":
                // "item"}, and condition() then vets the test's argument with "item" as the only
                // root.
                val cond = JSONObject(o.toString())
                cond.remove("item")
                cond.put("source", "item")
                condition(cond, setOf("item"), "$at.do")
            }
        } else {
            // only_if, max and progress go with for_each only.
            for (k in listOf("only_if", "max", "progress")) {
                // Without for_each these keys have nothing to act on, so any one of them fails.
                if (action.has(k)) bad("$at.do.$k goes with for_each.")
            }
        }
        // with maps the flow's values: {"$item": "<field>"} reads a field of
        // each element (for_each only), other objects are references, the
        // rest plain values.
        action.opt("with")?.let { w ->
            val with = w as? JSONObject ?: bad("$at.do.with must be an object of value names.")
            for (name in with.keys()) {
                // Names must be among the values the flow takes; the message lists those values,
                // or says it takes none.
                if (name !in receives) {
                    bad("$at.do.with.$name: flow $flowName doesn't take $name${receives.joinToString().takeIf { receives.isNotEmpty() }?.let { " (it takes $it)" } ?: " (it takes no values)"}.")
                }
                val v = with.opt(name)
                if (v is JSONObject) {
                    if (v.has("\$item")) {
                        // {"$item"} reads a field of each batch element, so it only makes sense
                        // when there is a batch.
                        if (!batch) bad("$at.do.with.$name: {\"\$item\"} goes with for_each.")
                        val f = v.opt("\$item") as? String
                        if (v.length() != 1 || f == null || !f.split('.').all(SEGMENT::matches)) {
                            bad("$at.do.with.$name: {\"\$item\": \"<field>\"} names a field of each element, like \"id\".")
                        }
                    } else {
                        // Any other object goes through value(), so it must be a lone $source or
                        // $draft reference. {"$input"} isn't accepted here, since checkInput stays
                        // false.
                        value(v, refs, drafts, "$at.do.with.$name")
                    }
                } else if (v !is String && v !is Number && v !is Boolean && v != JSONObject.NULL) {
                    bad("$at.do.with.$name must be text, a number, true/false or a reference.")
                }
            }
        }
    }

    /**
     * A letter first, then lowercase letters, digits or underscores, 1-32 characters in all; used
     * for source names, draft ids, button ids and into names.
     */
    private val NAME = Regex("^[a-z][a-z0-9_]{0,31}$")
    /**
     * One path segment: letters of either case, digits, _, $ or -, 1-40 characters. Dotted
     * references are split before each part is matched.
     */
    private val SEGMENT = Regex("^[A-Za-z0-9_\$-]{1,40}$")
    private val PATH_ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    /**
     * The tests a condition may use; exactly one must appear beside its source (or item).
     */
    private val TESTS = setOf("is", "is_not", "in", "at_least", "below", "exists")

    /**
     * Value formats shared by tile, column, caption, label and time fields.
     */
    private val FORMATS = setOf(
        "text", "number", "minutes", "duration_s", "time", "ago", "date",
        "percent", "celsius", "money", "yes_no", "words",
    )

    /**
     * A list, and it includes "ready"; the states check excludes "ready" itself.
     */
    private val STATES = listOf("loading", "empty", "ready", "stale", "paused", "error")
    private val TONES = setOf("info", "ok", "warn", "bad")
    private val STYLES = setOf("primary", "plain", "danger")

    // The card's own fields.
    private val CARD_FIELDS = setOf("title", "pieces", "sources", "fresh_s", "states")
    // Other fields a pieces card may carry.
    private val ENVELOPE = setOf("kind", "expires_in_seconds", "no_takeover", "priority")

    /**
     * Also listed by hand in button()'s error message, so the two must be changed together.
     */
    private val BUTTON = setOf("id", "label", "style", "do", "confirm", "into", "only_if")

    /**
     * Piece type to the extra fields it accepts beyond type and only_if. A linked map keeps
     * declaration order for the lists shown in errors. Some listed fields, such as group_by or
     * caption_count, get no check in this file.
     */
    private val PIECES: Map<String, Set<String>> = linkedMapOf(
        "header" to setOf("title", "text", "eyebrow"),
        "status" to setOf("text", "tone"),
        "text" to setOf("text"),
        "note" to setOf("text"),
        "metrics" to setOf("items"),
        "gallery" to setOf("photos", "caption", "caption_format", "limit", "empty", "photo", "words", "caption_count"),
        "video" to setOf("video", "poster", "caption", "empty"),
        "table" to setOf("rows", "columns", "limit", "empty", "owner_delete", "group_by", "totals", "marks", "photo", "owner_edit"),
        "timeline" to setOf("items", "time", "label", "label_format", "label_words", "detail", "time_format", "limit", "empty"),
        "people" to setOf("items", "name", "status", "time", "empty"),
        "devices" to setOf("items", "name", "kind", "availability", "checked_at", "empty"),
        "draft" to setOf("id", "label", "value", "max"),
        "buttons" to setOf("items"),
    )

    // ---- sources --------------------------------------------------------

    /**
     * Vet one named source; returns the call it reads (method, path) if
     * it reads one, for the caller's capability bookkeeping.
     */
    private fun source(name: String, src: JSONObject, scope: Scope, intos: Set<String>, batches: Set<String>): Pair<String, String>? {
        // Reports errors under sources.<name> for every kind.
        val at = "sources.$name"
        // Exactly one kind key may be present. Example: {"table": "log", "call": {…}} finds two
        // and fails, and {"limit": 5} finds none and fails.
        val kinds = listOf("watch", "runs", "table", "photos", "call", "reply", "batch", "mode").filter { src.has(it) }
        if (kinds.size != 1) bad("$at needs exactly one of watch, runs, table, photos, call, reply, batch or mode.")
        when (kinds[0]) {
            "watch" -> {
                // A watch source takes watch and read only.
                onlyKeys(src, at, kinds, "watch", "read")
                // The test is left to Scope; only the wording of the failure depends on whether
                // the card is in an installed applet.
                if (!scope.watch(src.opt("watch"))) {
                    if (scope.packaged) {
                        bad("$at.watch must be {\"\$watch\":\"<a watch in processing.watches>\"}.")
                    } else {
                        bad("$at.watch must be the id of one of your watches.")
                    }
                }
                // read is required, since a missing value is not in the set.
                if (src.opt("read") !in setOf("tally", "status")) bad("$at.read must be tally or status.")
            }
            "table" -> {
                onlyKeys(src, at, kinds, "table", "limit")
                // optString gives "" for a missing table name, which then fails the same lookup.
                if (!scope.tables.containsKey(src.optString("table"))) bad("$at.table must name a table in processing.tables.")
                // Tables may list up to 500 rows, far more than photos (24) or runs (50).
                checkLimit(src, at, 500)
            }
            "photos" -> {
                onlyKeys(src, at, kinds, "photos", "limit")
                val id = src.optString("photos")
                val step = (scope.steps ?: emptyMap())[id]
                // The step must exist, be of type photo and have keep set to true; optBoolean
                // treats a missing keep as false.
                if (step == null || step.optString("type") != "photo" || !step.optBoolean("keep")) {
                    bad("$at.photos must name a photo step of the workflow that has keep: true.")
                }
                checkLimit(src, at, 24)
            }
            "call" -> {
                onlyKeys(src, at, kinds, "call", "every_s")
                val call = src.opt("call") as? JSONObject
                    ?: bad("$at.call must be {method: \"GET\", path, query}.")
                // Only method, path and query may appear in a call source; a body is refused
                // because reads never change anything.
                for (k in call.keys()) if (k !in setOf("method", "path", "query")) bad("$at.call: $k isn't allowed (method, path, query).")
                val method = call.optString("method", "GET").uppercase()
                // Upper-cased first, so "get" passes; any other method fails.
                if (method != "GET") bad("$at.call reads only: method must be GET (use a button to change something).")
                val path = call.opt("path") as? String
                    ?: bad("$at.call.path must be text, like \"/v1/weather\".")
                call.opt("query")?.let { q ->
                    val ok = q is JSONObject && q.keys().asSequence().all { v ->
                        val e = q.opt(v); e is String || e is Number || e is Boolean
                    }
                    if (!ok) bad("$at.call.query must be an object of plain values.")
                }
                // every_s, when present, must be an Int from 60 to 3600 seconds.
                src.opt("every_s")?.let { e -> if (!(e is Int && e in 60..3600)) bad("$at.every_s must be 60-3600.") }
                // The only kind that returns a call; check records it in calls and looks up its
                // capability.
                return method to path
            }
            "runs" -> {
                onlyKeys(src, at, kinds, "runs", "limit", "step")
                // The only value runs accepts is "workflow".
                if (src.opt("runs") != "workflow") bad("$at.runs must be \"workflow\" (the applet's own workflow).")
                // The step map doubles as the workflow's presence: null here means no workflow,
                // and the source fails.
                val steps = scope.steps ?: bad("$at reads the workflow's runs, but there is no workflow.")
                checkLimit(src, at, 50)
                val step = src.opt("step")
                // step is optional, but when present it must be a text id found in the workflow's
                // steps.
                if (step != null && (step !is String || !steps.containsKey(step))) {
                    bad("$at.step must name a step id of the workflow.")
                }
            }
            "mode" -> {
                onlyKeys(src, at, kinds, "mode")
                // Must be exactly true, so false or "true" fails.
                if (src.opt("mode") != true) bad("$at.mode must be true: {\"mode\": true} reads the phone's mode (mode, since, set_by, modes).")
            }
            "batch" -> {
                onlyKeys(src, at, kinds, "batch")
                // batches came from the first pass, so the button may appear anywhere in the
                // pieces. The message lists the known ids and labels when there are some.
                if (src.optString("batch") !in batches) {
                    bad("$at.batch must name a button with do.for_each by its id or label${batches.takeIf { it.isNotEmpty() }?.let { " (${it.joinToString()})" } ?: ""}.")
                }
            }
            "reply" -> {
                onlyKeys(src, at, kinds, "reply")
                // intos also came from the first pass; a reply source whose name matches its into
                // is the one case that pass allows.
                if (src.optString("reply") !in intos) {
                    bad("$at.reply must name a button's into.")
                }
            }
        }
        // Every kind except call ends here with no call to report.
        return null
    }

    // ---- values ---------------------------------------------------------

    /** Plain text, or any mix of text and {"$source"} / {"$draft"} references. */
    private fun text(v: Any?, refs: Set<String>, drafts: Set<String>, at: String, required: Boolean = false) {
        // An absent field passes unless required; the empty checks come after the parts are known.
        if (v == null) {
            if (required) bad("$at is required.")
            return
        }
        val parts = when (v) {
            is JSONArray -> (0 until v.length()).map { v.opt(it) }.also {
                if (it.size !in 1..20) bad("$at: use 1-20 parts.")
            }
            else -> listOf(v)
        }
        var size = 0
        for (part in parts) when {
            // Only literal parts count toward the 1024-character limit; references add nothing,
            // since their length is unknown until shown. Example: ["Total: ", {"$source":
            // "sums.total"}] counts 7.
            part is String -> size += part.length
            part is JSONObject -> ref(part, refs, drafts, at)
            // Numbers and booleans count by their printed form, so 12.5 counts 4.
            part is Number || part is Boolean -> size += part.toString().length
            else -> bad("$at must be text, a {\"\$source\"} reference or a list of them.")
        }
        if (size > 1024) bad("$at is longer than 1024 characters.")
        // An empty string fails when required, but a lone reference passes, since its text can
        // only be known when shown.
        if (required && size == 0 && parts.none { it is JSONObject }) bad("$at is required.")
    }

    /** One value: a plain value, a list of at most 50, or a reference. */
    private fun value(v: Any?, refs: Set<String>, drafts: Set<String>, at: String, required: Boolean = false, checkInput: Boolean = false) {
        // Values are looser than text: any plain value passes, lists are only capped at 50 without
        // their elements being inspected, and objects must be references.
        when {
            v == null -> if (required) bad("$at is required.")
            v is JSONObject -> {
                // A lone {"$input"} passes where inputs are allowed.
                if (checkInput && v.length() == 1 && v.has("\$input")) Unit else ref(v, refs, drafts, at)
            }
            v is JSONArray -> if (v.length() > 50) bad("$at: at most 50 values.")
            else -> Unit
        }
    }

    /**
     * A reference object has exactly one key; $source goes to sourcePath and $draft must be a
     * draft id from the first pass.
     */
    private fun ref(v: JSONObject, refs: Set<String>, drafts: Set<String>, at: String) {
        if (v.length() != 1) bad("$at: a reference must be alone, like {\"\$source\":\"name.path\"}.")
        when {
            v.has("\$source") -> sourcePath(v.opt("\$source"), refs, at)
            v.has("\$draft") -> {
                val id = v.opt("\$draft") as? String
                if (id == null || id !in drafts) bad("$at: {\"\$draft\"} must name a draft piece's id.")
            }
            else -> bad("$at: unknown reference ${v.keys().next()} (use \$source or \$draft).")
        }
    }

    /**
     * Example: "weather.temp.max" splits into weather, temp and max; each must match SEGMENT, and
     * weather must be a source or an into name. A bare root such as "weather" also passes.
     */
    private fun sourcePath(v: Any?, refs: Set<String>, at: String) {
        val path = v as? String ?: bad("$at: a source reference is \"<source>.<field>\".")
        val parts = path.split('.')
        if (!parts.all(SEGMENT::matches)) bad("$at: invalid source reference $path.")
        // The message lists the names a reference may start with.
        if (parts[0] !in refs) bad("$at: $path names no source ${parts[0]} (sources: ${refs.joinToString()}).")
    }

    /**
     * Used for pieces' and buttons' only_if and, in flowDo, for each batch element's test with
     * "item" as the only root.
     */
    private fun condition(v: Any?, refs: Set<String>, at: String) {
        val c = v as? JSONObject ?: bad("$at: only_if must be {\"source\":\"name.path\", \"is\": …}.")
        if (!c.has("source")) bad("$at: only_if needs source.")
        sourcePath(c.opt("source"), refs, "$at.only_if")
        // All keys but source count as tests, so a misspelled test, or two tests, fails here.
        val tests = c.keys().asSequence().filter { it != "source" }.toList()
        if (tests.size != 1 || tests[0] !in TESTS) bad("$at: only_if needs exactly one test: ${TESTS.joinToString()}.")
        val test = tests[0]
        val arg = c.opt(test)
        // The argument's type depends on the test: exists wants a boolean, is and is_not a scalar,
        // at_least and below a number, and in a list of 1-20.
        when (test) {
            "exists" -> if (arg !is Boolean) bad("$at: only_if.exists must be true or false.")
            "is", "is_not" -> if (arg !is String && arg !is Number && arg !is Boolean) bad("$at: only_if.$test must be text, a number or true/false.")
            "at_least", "below" -> if (arg !is Number) bad("$at: only_if.$test must be a number.")
            "in" -> if (arg !is JSONArray || arg.length() !in 1..20) bad("$at: only_if.in must be a list of 1-20 values.")
        }
    }

    // ---- small shared checks --------------------------------------------

    private fun checkTxt(p: JSONObject, refs: Set<String>, drafts: Set<String>, at: String, field: String, required: Boolean = false) =
        text(p.opt(field), refs, drafts, "$at.$field", required)

    /**
     * Required unless the caller says otherwise, and checked as a value, so the field may be a
     * reference or an inline list of up to 50.
     */
    private fun checkList(p: JSONObject, refs: Set<String>, drafts: Set<String>, at: String, field: String, required: Boolean = true) =
        value(p.opt(field), refs, drafts, "$at.$field", required)

    /**
     * Names one field of each list item; a single SEGMENT only, so dotted paths fail.
     */
    private fun checkKey(p: JSONObject, at: String, field: String, required: Boolean = false) {
        val v = p.opt(field)
        if (v == null) {
            if (required) bad("$at.$field is required.")
            return
        }
        if (v !is String || !SEGMENT.matches(v)) bad("$at.$field must name a field of each item, like \"at\".")
    }

    /**
     * An absent limit passes; a present one must be parsed as an Int from 1 to the caller's
     * ceiling.
     */
    private fun checkLimit(p: JSONObject, at: String, max: Int) {
        val limit = p.opt("limit") ?: return
        if (!(limit is Int && limit in 1..max)) bad("$at.limit must be 1-$max.")
    }

    /**
     * The format is optional; when present it must be one of FORMATS.
     */
    private fun checkFmt(p: JSONObject, at: String, field: String) {
        p.opt(field)?.let { if (it !in FORMATS) bad("$at.$field must be one of ${FORMATS.joinToString()}.") }
    }

    /** The `_words` maps a value format translates through. */
    private fun checkWords(p: JSONObject, at: String, field: String) {
        // Absent is fine; present, it must be an object of 1-32 entries, each mapping a raw value
        // to text of 1-80 characters.
        val v = p.opt(field) ?: return
        if (v !is JSONObject) bad("$at.$field must be an object of value → words.")
        val ok = v.length() in 1..32 && v.keys().asSequence().all {
            val w = v.opt(it); w is String && w.length in 1..80
        }
        if (!ok) bad("$at.$field must map 1-32 values to words of 1-80 characters.")
    }

    // A source takes only its own kind's keys.
    private fun onlyKeys(src: JSONObject, at: String, kinds: List<String>, vararg allowed: String) {
        // The allowed names include the kind key itself. The error names kinds[0], which source()
        // has already narrowed to the one kind present.
        val unknown = src.keys().asSequence().firstOrNull { it !in allowed }
        if (unknown != null) bad("$at: $unknown doesn't go with ${kinds[0]}.")
    }
}
