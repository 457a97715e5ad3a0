/*
 * Validates the ui.practices declaration of an applet package JSON and builds a per-practice
 * assessment report. check verifies the contract and catalog versions, the review block and each
 * declared exception, resolving exception targets with pointer and comparing them with the
 * previous package. optOuts walks the whole package to find places that switch off default
 * behaviors, tagging each with a practice id and a pointer path. assess runs check first, works
 * out which practice scopes apply from the package contents, then combines catalog rules, opt-outs
 * and exceptions into a status per practice and an overall valid flag. Every failure is raised
 * through bad as AppletPackage.Bad.
 */
package cc.sylatro.app.applets

import org.json.JSONArray
import org.json.JSONObject

/** Structural assessment of an applet package against the practice catalog; behavior is never verified here. */
object AppletPractices {
    /**
     * Declared as Nothing so callers can use it in expression positions, such as the else branch
     * of a when in pointer.
     */
    private fun bad(message: String): Nothing = throw AppletPackage.Bad(message)

    /**
     * True only for a non-blank string of at most max characters, so numbers, null or
     * JSONObject.NULL all fail and it doubles as a type check.
     */
    private fun text(value: Any?, max: Int = 2000) = value is String && value.isNotBlank() && value.length <= max

    /**
     * A null object fails, so one call rejects both an absent block and unexpected keys; an empty
     * object passes.
     */
    private fun keys(value: JSONObject?, allowed: Set<String>) =
        value != null && value.keys().asSequence().all { it in allowed }

    /**
     * Null arrays become empty lists, letting callers count and iterate without null checks.
     */
    private fun entries(value: JSONArray?): List<Any?> = value?.let { a -> List(a.length()) { i -> a.get(i) } } ?: emptyList()

    /**
     * Reads the catalog on every call; the cast throws if any practice entry is not an object.
     */
    private fun rules() = entries(AppletPracticeCatalog.get().getJSONArray("practices")).map { it as JSONObject }

    /** The attribute must not be inside a DOM comment and must reliably assign the "off" value. */
    private fun hasOffAttribute(html: String, attribute: String): Boolean {
        // Comments are stripped non-greedily first, so an attribute written inside a comment never
        // counts as an opt-out.
        val visible = html.replace(Regex("<!--[\\s\\S]*?-->"), "")
        // The name must follow whitespace or the start of the text, so x-data-sylatro-sort does
        // not match; the value may be double-quoted, single-quoted or bare.
        val attr = Regex(
            "(?:\\s|^)$attribute\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            RegexOption.IGNORE_CASE,
        )
        // Any one occurrence that decodes to exactly "off" is enough; the value comparison is
        // case-sensitive even though the attribute name match ignores case.
        return attr.findAll(visible).any { match ->
            val value = match.groups[1]?.value ?: match.groups[2]?.value ?: match.groups[3]?.value ?: ""
            // Numeric character references decode with an optional semicolon, so "&#111;&#x66;f"
            // becomes "off"; unparseable or out-of-range codes become U+FFFD and can never form
            // "off".
            val decoded = value.replace(Regex("&#(?:x([0-9a-f]+)|([0-9]+));?", RegexOption.IGNORE_CASE)) { m ->
                val raw = m.groups[1]?.value ?: m.groupValues[2]
                val code = raw.toIntOrNull(if (m.groups[1] != null) 16 else 10)
                if (code == null || code !in 1..0x10FFFF) "\uFFFD" else String(Character.toChars(code))
            }
                .replace("&Tab;", "\t").replace("&NewLine;", "\n")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
            decoded == "off"
        }
    }

    /**
     * Depth-first walk that appends (practice id, pointer path) pairs to out; root stays the whole
     * package so asset checks can consult ui.card, and paths use the same ~0/~1 escaping that
     * pointer undoes.
     */
    private fun optOutsWalk(
        out: MutableList<Pair<String, String>>,
        root: JSONObject,
        v: Any?,
        path: String,
    ) {
        when (v) {
            is JSONObject -> {
                // Only a table piece directly under ui.card.pieces with sort set to the boolean
                // false counts; the string "false" does not.
                if (
                    v.optString("type") == "table" &&
                    path.matches(Regex("^/ui/card/pieces/[0-9]+$")) &&
                    v.opt("sort") == false
                ) {
                    out += "TABLE-001" to path
                }
                // Applies to any object at or below /assets/ that declares text/html as its media
                // type.
                if (path.startsWith("/assets/") && v.optString("media_type") == "text/html") {
                    val html = v.optString("text")
                    val name = path.removePrefix("/assets/").replace("~1", "/").replace("~0", "~")
                    // The card's own HTML asset must carry a data-sylatro-ui marker; the word
                    // boundary rejects data-sylatro-uix.
                    if (
                        root.optJSONObject("ui")?.optJSONObject("card")?.optString("asset") == name &&
                        !html.contains(Regex("data-sylatro-ui\\b"))
                    ) {
                        out += "UI-001" to path
                    }
                    if (hasOffAttribute(html, "data-sylatro-sort")) out += "TABLE-001" to path
                    if (hasOffAttribute(html, "data-sylatro-viewer")) out += "MEDIA-001" to path
                }
                for (k in v.keys()) {
                    if (path == "/ui" && k == "practices") continue // the practices block itself is not scanned
                    // ~ is escaped before /, so a key "a/b" becomes a~1b and a key "~1" becomes
                    // ~01, which pointer decodes back unambiguously.
                    optOutsWalk(out, root, v.get(k), "$path/${k.replace("~", "~0").replace("/", "~1")}")
                }
            }
            is JSONArray -> for (i in 0 until v.length()) optOutsWalk(out, root, v.get(i), "$path/$i")
        }
    }

    /**
     * Returns null for missing or non-HTML entries, so assess joins only HTML text.
     */
    private fun htmlText(obj: JSONObject, name: String): String? =
        obj.optJSONObject(name)?.takeIf { it.optString("media_type") == "text/html" }?.optString("text")

    /** RFC 6901-lite: escaped object keys, but no skipping, chaining or addressing the practices block. */
    fun pointer(d: JSONObject, path: String): Any {
        // Rejects paths without a leading slash, longer than 300 characters, with a ~ not followed
        // by 0 or 1, or starting with /ui/practices, which also covers keys like /ui/practicesX.
        if (!path.startsWith('/') || path.length > 300 || path.contains(Regex("~(?![01])")) || path.startsWith("/ui/practices")) {
            bad("Exception target must be a package JSON pointer outside ui.practices.")
        }
        var current: Any = d
        // The path "/" gives one empty token, which addresses the key "" in the root object.
        for (rawToken in path.drop(1).split('/')) {
            // Decoding ~1 before ~0 keeps "~01" as the literal "~1" rather than "/".
            val token = rawToken.replace("~1", "/").replace("~0", "~")
            current = when (current) {
                is JSONObject -> if (current.has(token)) current.get(token) else
                    bad("Exception target does not exist: $path")
                is JSONArray -> {
                    // Only canonical indices: no leading zeros or signs.
                    val i = token.toIntOrNull()?.takeIf { it in 0 until current.length() && it.toString() == token }
                    i?.let { current.get(it) } ?: bad("Exception target does not exist: $path")
                }
                else -> bad("Exception target does not exist: $path")
            }
        }
        return current
    }

    /**
     * Returns silently when there is no ui object or no practices key, so only packages that
     * declare practices are constrained; previous is the earlier package whose exceptions pin ids.
     */
    fun check(d: JSONObject, previous: JSONObject? = null) {
        val ui = d.optJSONObject("ui") ?: return
        if (!ui.has("practices")) return
        // A practices key holding a non-object yields null here, which keys then rejects.
        val state = ui.optJSONObject("practices")
        if (
            !keys(state, setOf("contract", "catalog", "review", "exceptions")) ||
            state!!.optString("contract") != "sylatro-practices/1" ||
            state.optString("catalog") != "1.0.0"
        ) {
            bad("Unsupported ui.practices contract/catalog. Read https://builder.example/learn/builder/applet-practices.md")
        }
        val review = state.optJSONObject("review")
        // A missing, malformed or empty review is rejected.
        val rules = rules()
        val ids = rules.map { it.getString("id") }.toSet()
        // Null when practice_ids is missing or not an array, which the condition below rejects.
        val known = review?.optJSONArray("practice_ids")?.let(::entries)
        // practice_ids must hold 1 to 64 distinct catalog ids, and a proposal is required whenever
        // the decision is add or change.
        if (
            !keys(review, setOf("decision", "reason", "practice_ids", "proposal")) ||
            review?.optString("decision") !in setOf("no-new-practice", "add", "change") ||
            !text(review?.opt("reason")) ||
            known == null ||
            known.size !in 1..64 ||
            known.toSet().size != known.size ||
            !known.all { it is String && it in ids } ||
            (review?.optString("decision") != "no-new-practice" && !text(review?.opt("proposal")))
        ) {
            bad("ui.practices.review needs a decision, reason, known practice_ids and a proposal for add/change.")
        }
        // An exceptions key of any non-array type is refused rather than read as empty.
        if (state.has("exceptions") && state.optJSONArray("exceptions") == null) bad("At most 32 practice exceptions.")
        val exceptions = entries(state.optJSONArray("exceptions"))
        if (exceptions.size > 32) bad("At most 32 practice exceptions.")
        // Holds exception ids seen so far; add returns false on a repeat, which fails the
        // condition below.
        val exceptionIds = HashSet<String>()
        for (value in exceptions) {
            val e = value as? JSONObject
            // A missing or unknown practice gives null here and then fails the exceptions_allowed
            // test.
            val rule = rules.firstOrNull { it.optString("id") == e?.optString("practice") }
            val acceptance = e?.optJSONArray("acceptance")?.let(::entries)
            if (
                !keys(e, setOf("id", "practice", "target", "reason", "alternative", "acceptance", "review_on")) ||
                !text(e?.opt("id"), 80) ||
                e?.optString("id")?.let(exceptionIds::add) != true ||
                rule?.optBoolean("exceptions_allowed") != true ||
                !text(e?.opt("reason")) ||
                !text(e?.opt("alternative")) || !text(e?.opt("review_on"), 200) ||
                acceptance == null ||
                acceptance.size !in 1..20 ||
                !acceptance.all { text(it, 1000) }
            ) {
                bad("Invalid, duplicate or non-waivable practice exception.")
            }
            // A missing target becomes "", which pointer rejects for lacking a leading slash.
            val target = e!!.optString("target")
            val targetValue = pointer(d, target)
            // The prior target is resolved inside previous, so an exception whose JSON is
            // unchanged still fails when the value at its target has changed.
            val prior = previous?.optJSONObject("ui")?.optJSONObject("practices")?.optJSONArray("exceptions")
                .let(::entries).filterIsInstance<JSONObject>().firstOrNull { it.optString("id") == e.optString("id") }
            // An id identifies one exact admitted exception. A changed target/content needs a new id.
            if (
                prior != null &&
                (AppletPackage.canonical(prior) != AppletPackage.canonical(e) ||
                    AppletPackage.canonical(pointer(previous!!, prior.optString("target"))) !=
                    AppletPackage.canonical(targetValue))
            ) {
                bad("Changed exception ${e.optString("id")} needs a new id and review.")
            }
        }
    }

    /**
     * Paths start from "", so top-level keys give "/ui" and "/assets/..." as optOutsWalk expects.
     */
    fun optOuts(d: JSONObject): List<Pair<String, String>> =
        buildList { optOutsWalk(this, d, d, "") }

    /**
     * check throws before any report is built, so an invalid declaration never yields a result.
     */
    fun assess(d: JSONObject, previous: JSONObject? = null): JSONObject {
        check(d, previous)
        val practices = d.optJSONObject("ui")?.optJSONObject("practices")
        val card = d.optJSONObject("ui")?.optJSONObject("card")
        // All HTML assets are joined with newlines so the scope tests scan them together.
        val html = d.optJSONObject("assets")?.let {
            it.keys().asSequence().mapNotNull { name -> htmlText(it, name) }.joinToString("\n")
        }.orEmpty()
        // Scope tests search serialized JSON, whose compact toString form is what the
        // "\"type\":\"table\"" patterns expect.
        val pieces = card?.optJSONArray("pieces")?.toString().orEmpty()
        val processing = d.optJSONObject("processing")
        val behavior = processing?.toString().orEmpty()
        val scopes = mapOf(
            "all" to true,
            "ui" to (card != null || d.optJSONObject("ui")?.has("portal") == true),
            "tables" to (
                pieces.contains("\"type\":\"table\"") || html.contains(Regex("<table\\b", RegexOption.IGNORE_CASE)) ||
                    (d.optJSONObject("ui")?.optJSONObject("portal")?.optJSONArray("tables")?.length() ?: 0) > 0
                ),
            "media" to (
                pieces.contains(Regex("\"type\":\"(?:gallery|photo|video)\"")) ||
                    html.contains(Regex("<(?:img|video)\\b", RegexOption.IGNORE_CASE)) ||
                    behavior.contains("\"type\":\"photo\"")
                ),
            "capture" to (behavior + pieces + html).contains(Regex("camera|capture|photo|video")),
            "async" to (processing?.has("workflow") == true || (processing?.optJSONArray("flows")?.length() ?: 0) > 0 || (processing?.optJSONArray("watches")?.length() ?: 0) > 0 || html.contains("Sylatro.act")),
            "data" to ((processing?.optJSONArray("tables")?.length() ?: 0) > 0),
            "editable" to (
                (d.optJSONObject("config_schema")?.optJSONObject("properties")?.length() ?: 0) > 0 ||
                    (processing?.optJSONArray("tables")?.length() ?: 0) > 0
                ),
            "upgrade" to true,
        )
        // Opt-outs already present in previous decide whether an uncovered opt-out is legacy debt.
        val currentOptOuts = optOuts(d)
        val previousOptOuts = previous?.let(::optOuts) ?: emptyList()
        val results = JSONArray()
        for (rule in rules()) {
            val id = rule.getString("id")
            // An applicability value missing from scopes gives null, which counts as not
            // applicable.
            val applies = scopes[rule.getString("applicability")] == true
            // Non-object exception entries are ignored here.
            val all = entries(practices?.optJSONArray("exceptions")).filterIsInstance<JSONObject>()
            val exceptions = all.filter { it.optString("practice") == id }
            // A runtime-informed rule is reported as its runtime-default contract rather than as a behavioral pass.
            val base = when {
                !applies -> "not-applicable"
                rule.optString("enforcement") == "review" -> "unverified"
                else -> "runtime-default"
            }
            // The governance rules are met structurally by the declaration itself.
            val status = when {
                // GOV-001 passes only when a practices block is declared, and GOV-002 always
                // passes.
                id == "GOV-001" -> if (practices != null) "structural-pass" else "fail"
                id == "GOV-002" -> "structural-pass"
                else -> base
            }
            // admitted keeps the targets of this practice's opt-outs that no same-practice
            // exception names.
            val ruleTargets = currentOptOuts.filter { it.first == id }.map { it.second }
            val admitted = ruleTargets.filter { target -> exceptions.none { it.optString("target") == target } }
            // Example: two table opt-outs both named by exceptions give proposed-exception; one
            // unnamed target with no previous package gives fail; if previous had the same opt-out
            // with an equal value at that path, the result is legacy-debt.
            val final = when {
                !applies || ruleTargets.isEmpty() -> status
                admitted.isEmpty() -> "proposed-exception"
                previous == null -> "fail"
                admitted.all { target ->
                    previousOptOuts.any { it.first == id && it.second == target } &&
                        AppletPackage.canonical(pointer(previous, target)) == AppletPackage.canonical(pointer(d, target))
                } -> "legacy-debt"
                else -> "fail"
            }
            // getInt and getJSONArray throw if the catalog rule lacks revision or checks.
            results.put(JSONObject().put("practice", id).put("revision", rule.getInt("revision"))
                .put("applicable", applies).put("status", final).put("checks", rule.getJSONArray("checks"))
                .put("targets", JSONArray(ruleTargets)).put("exceptions", JSONArray(exceptions.map { it.getString("id") })))
        }
        // valid is true unless some practice ended as fail, and behavior_verified is always false
        // since only structure is examined.
        return JSONObject().put("contract", "sylatro-practices/1").put("catalog", "1.0.0")
            .put("catalog_source", "sylatro-builder-practices/1")
            .put("guide", "https://builder.example/learn/builder/applet-practices.md")
            .put("candidate_sha256", AppletPackage.digest(d)).put("catalog_sha256", AppletPackage.digest(AppletPracticeCatalog.get()))
            .put("behavior_verified", false)
            .put("valid", results.let(::entries).filterIsInstance<JSONObject>().none { it.optString("status") == "fail" })
            .put("verification", "Structural results and runtime defaults are not behavioral or device test passes.")
            .put("results", results)
    }
}
