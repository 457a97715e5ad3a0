/*
 * Reads the camera privacy declaration from an applet definition's JSON and checks it against the
 * applet's plan. `parse` rejects a malformed declaration by throwing `AppletPackage.Bad`, and
 * returns null when nothing is declared. `problems` takes that result and the plan, and returns
 * plain-message contract violations. Both `isCameraApplet` and `problems` rely on recursive walks
 * of the plan's JSON trees: flow steps, `$step` references, card pieces and watches. These walks
 * find photo use and the tables that `keep_when` must cover.
 */
package cc.sylatro.app.applets

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera privacy declaration: `privacy.camera` states why the applet uses
 * photos, which AppData tables kept photos may be written into, how long
 * they're kept, and what the camera never keeps.
 *
 * ```
 * "privacy": {"camera": {
 *     "purpose": "Receipt records for expense tracking",
 *     "keep_when": [{"table": "expenses"}],
 *     "retention_days": 90,
 *     "never_kept": "Live views are processed and discarded, never saved."
 * }}
 * ```
 *
 * - **Kept photos** are the ones a flow saves with `photo` (`keep`) — their
 *   pointers are written into AppData rows.
 * - `keep_when` must name every AppData table that can receive a kept photo
 *   or a camera button's write; `retention_days` must be 1-90.
 */
data class CameraPrivacy(
    /** Why the applet uses photos. */
    private val purpose: String,
    /** AppData table ids photos may be written into. */
    val keepWhenTables: Set<String>,
    /** Cap on how long kept photos are retained. */
    val retentionDays: Int,
    /** What the camera never keeps. */
    private val neverKept: String
) {
    companion object {
        /**
         * These are the only keys allowed inside privacy.camera, and any other key makes parse
         * throw.
         */
        private val KEYS = setOf("purpose", "keep_when", "retention_days", "never_kept")

        /** Parse `definition.privacy.camera`. null → not declared. */
        fun parse(definition: JSONObject): CameraPrivacy? {
            // An absent key returns null, meaning undeclared. An explicit JSON null comes back as
            // JSONObject.NULL, so it fails the cast below and throws.
            val privacyAny = definition.opt("privacy") ?: return null
            val privacy = privacyAny as? JSONObject
                ?: bad("privacy must be an object.")
            // Unknown top-level sections fail loudly.
            for (k in privacy.keys()) {
                // Any sibling of camera throws, even when camera itself is valid.
                if (k != "camera") {
                    bad("privacy.$k isn't a privacy section (use camera).")
                }
            }
            val camAny = privacy.opt("camera") ?: return null
            val cam = camAny as? JSONObject
                ?: bad("privacy.camera must be {purpose, keep_when, retention_days, never_kept}.")
            // keep_when entries carrying a "rule" aren't this declaration's shape.
            if ((cam.opt("keep_when") as? JSONArray)?.optJSONObject(0)?.has("rule") == true) {
                // Only the first keep_when entry is inspected. Returning null here makes problems
                // treat the applet as having no declaration.
                return null
            }
            // The key check runs before the field checks, so an unknown key is reported ahead of a
            // missing purpose.
            for (k in cam.keys()) {
                if (k !in KEYS) {
                    bad("privacy.camera.$k isn't part of privacy.camera (use ${KEYS.joinToString()}).")
                }
            }
            // A blank string counts as missing. The limits are 200 characters for purpose and 500
            // for never_kept.
            val purpose = requiredText(cam, "purpose", 200)
            val neverKept = requiredText(cam, "never_kept", 500)
            val tablesArr = (cam.opt("keep_when") as? JSONArray)
                ?: bad("privacy.camera.keep_when must be a list of {table}.")
            // A list that is too long is rejected before any entry is examined.
            if (tablesArr.length() > 16) bad("privacy.camera.keep_when lists at most 16 tables.")
            // Keeps first-seen order and drops duplicates, so [{"table":"a"},{"table":"a"}] yields
            // {a}.
            val tables = LinkedHashSet<String>()
            for (i in 0 until tablesArr.length()) {
                val box = tablesArr.opt(i) as? JSONObject
                val table = box?.opt("table") as? String
                // length() != 1 rejects extra keys such as {"table":"a","note":"x"}. A non-string
                // table such as 5 casts to null and also fails.
                if (box == null || box.length() != 1 || table.isNullOrBlank()) {
                    bad("""privacy.camera.keep_when[$i] must be {"table": "<id in processing.tables>"}.""")
                }
                tables.add(table)
            }
            // org.json can yield Int, Long or Double depending on the literal; Maven's org.json
            // yields a BigDecimal for a decimal literal where Android's yields a Double, so a
            // BigDecimal is read as a Double. The range is not checked here, so 0 or -5 pass
            // parse and are reported by problems instead.
            val rawDays = cam.opt("retention_days").let { if (it is BigDecimal) it.toDouble() else it }
            val days = when (rawDays) {
                is Int -> rawDays
                is Long -> rawDays.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
                is Double -> if (rawDays != Math.floor(rawDays) || rawDays.isInfinite()) {
                    // 30.0 becomes 30, while 30.5 or an infinity lands here. A Long such as
                    // 5000000000 is clamped to Int.MAX_VALUE and later fails the 1-90 check.
                    bad("privacy.camera.retention_days must be a whole number of days.")
                } else rawDays.coerceIn(Int.MIN_VALUE.toDouble(), Int.MAX_VALUE.toDouble()).toInt()
                else -> bad("privacy.camera.retention_days must be a whole number of days.")
            }
            return CameraPrivacy(purpose, tables, days, neverKept)
        }

        /**
         * Returns the trimmed-length-unchecked string. Callers can use it directly because bad
         * never returns.
         */
        private fun requiredText(cam: JSONObject, key: String, max: Int): String {
            val s = cam.opt(key) as? String
            if (s.isNullOrBlank() || s.length > max) {
                bad("privacy.camera.$key is required (at most $max characters).")
            }
            return s
        }

        /**
         * The Nothing return type lets bad sit on the right of ?: and lets the compiler smart-cast
         * values after a failed check.
         */
        private fun bad(message: String): Nothing = throw AppletPackage.Bad(message)

        /** Whether the plan uses the camera at all. */
        fun isCameraApplet(plan: AppletPackage.Plan): Boolean {
            for ((_, flow) in plan.flows) {
                // Any photo step counts, kept or not.
                if (stepsIn(flow).any { it.optString("type") == "photo" }) return true
            }
            // A camera-using card or a {do: camera} check button is a camera
            // surface even if no flow saves photos.
            if (plan.card?.usesCamera == true) return true
            // Only camera buttons that name a non-empty table are detected by this check.
            if (cameraButtonTables(plan).isNotEmpty()) return true
            return plan.watches.any { (_, w) -> cameraWatch(w) }
        }

        /** A watch trigger that fires from the camera: literal `data`
         *  "camera", or `additional_cameras` set. */
        private fun cameraWatch(watch: JSONObject): Boolean {
            val data = watch.optJSONArray("data")
            if (data != null) {
                for (i in 0 until data.length()) {
                    // Element equality with the string; non-string elements never match.
                    if (data.opt(i) == "camera") return true
                }
            }
            val cameras = watch.optJSONArray("additional_cameras")
            // Any non-empty additional_cameras list counts, whatever its contents.
            if (cameras != null && cameras.length() > 0) return true
            return false
        }

        /** All problems a parsed privacy.camera has against the plan:
         *  a camera applet without a declaration, and keep_when not covering
         *  the photo / button tables. Empty = contract satisfied. */
        fun problems(plan: AppletPackage.Plan, privacy: CameraPrivacy?): List<String> {
            if (privacy == null) {
                // Without a declaration, the only possible problem is that the applet uses the
                // camera.
                return if (isCameraApplet(plan)) listOf(
                    "The applet uses a camera, so it needs privacy.camera " +
                        "{purpose, keep_when, retention_days, never_kept}."
                ) else emptyList()
            }
            val problems = ArrayList<String>()
            // Example: 0 or 91 is reported; the range check lives here rather than in parse.
            if (privacy.retentionDays !in 1..90) {
                problems.add("privacy.camera.retention_days must be 1-90.")
            }
            // Every keep_when table must match an id in the plan's tables.
            val declared = plan.tables.map { it.id }.toSet()
            for (table in privacy.keepWhenTables) {
                if (table !in declared) {
                    problems.add("privacy.camera.keep_when: table $table isn't in processing.tables.")
                }
            }
            for (table in keptPhotoTables(plan)) {
                if (table !in privacy.keepWhenTables) {
                    problems.add(
                        "A kept photo is written to table $table, which isn't in privacy.camera.keep_when."
                    )
                }
            }
            for (table in cameraButtonTables(plan)) {
                if (table !in privacy.keepWhenTables) {
                    problems.add(
                        "A camera button writes to table $table, which isn't in privacy.camera.keep_when."
                    )
                }
            }
            // Messages are de-duplicated while keeping their order.
            return problems.distinct()
        }

        /** AppData tables that can receive a kept photo: record / update
         *  steps whose values reference a keep:true photo step via `$step`. */
        fun keptPhotoTables(plan: AppletPackage.Plan): Set<String> {
            // Insertion-ordered so that problems lists tables in discovery order.
            val tables = LinkedHashSet<String>()
            for ((_, flow) in plan.flows) {
                val steps = stepsIn(flow)
                // A photo step counts only with keep true and a non-empty id, since references are
                // matched by id.
                val keptPhotos = steps
                    .filter { it.optString("type") == "photo" && it.optBoolean("keep") }
                    .map { it.optString("id") }
                    .filter { it.isNotEmpty() }
                    .toSet()
                // Kept photos are matched per flow, so a reference to a photo id from another flow
                // is not counted.
                if (keptPhotos.isEmpty()) continue
                for (step in steps) {
                    val type = step.optString("type")
                    if (type != "record" && type != "update") continue
                    // Record steps carry their values under row and update steps under set.
                    val valuesKey = if (type == "record") "row" else "set"
                    val values = step.opt(valuesKey)
                    // Example: a photo {id:"snap", keep:true} and a record {table:"expenses",
                    // row:{img:{"$step":"snap.uri"}}}. Here "snap.uri" trims to "snap", so
                    // expenses is added.
                    if (stepRefs(values).any { it.substringBefore('.') in keptPhotos }) {
                        val table = step.optString("table")
                        // A step with no table name is skipped rather than reported.
                        if (table.isNotEmpty()) tables.add(table)
                    }
                }
            }
            return tables
        }

        /** AppData tables targeted by camera `{do: ...}` check buttons. */
        fun cameraButtonTables(plan: AppletPackage.Plan): Set<String> {
            val tables = LinkedHashSet<String>()
            // The walk continues into every key, including the do object itself, so nested buttons
            // anywhere in the pieces are found.
            fun walk(n: Any?) {
                when (n) {
                    is JSONObject -> {
                        (n.opt("do") as? JSONObject)?.optJSONObject("camera")?.let { cam ->
                            val table = cam.optString("table")
                            if (table.isNotEmpty()) tables.add(table)
                        }
                        for (k in n.keys()) walk(n.opt(k))
                    }
                    is JSONArray -> for (i in 0 until n.length()) walk(n.opt(i))
                    else -> {}
                }
            }
            // With no card, walk receives null and the result is empty.
            walk(plan.card?.piecesRaw)
            return tables
        }

        /** Step objects of a flow that can hold values (not trigger blocks). */
        private fun stepsIn(flow: JSONObject): List<JSONObject> {
            val out = ArrayList<JSONObject>()
            fun walk(n: Any?) {
                when (n) {
                    is JSONObject -> {
                        // Any object with a string type is collected, including steps nested
                        // inside other steps' values.
                        if (n.has("type") && n.opt("type") is String) out.add(n)
                        // Trigger subtrees are skipped, so their typed objects never count as
                        // steps.
                        for (k in n.keys()) if (k != "trigger") walk(n.opt(k))
                    }
                    is JSONArray -> for (i in 0 until n.length()) walk(n.opt(i))
                    else -> {}
                }
            }
            // A flow without steps yields an empty list.
            walk(flow.opt("steps"))
            return out
        }

        /** Every `{"$step": "<id>..."}` id reachable in a value tree. */
        private fun stepRefs(node: Any?): List<String> = when (node) {
            is JSONObject -> {
                // The key is the literal "$step", escaped from string templating. Once an object
                // carries a string reference, its other keys are not searched.
                val ref = node.opt("\$step")
                if (ref is String) listOf(ref)
                else node.keys().asSequence().flatMap { stepRefs(node.opt(it)) }.toList()
            }
            is JSONArray -> (0 until node.length()).flatMap { stepRefs(node.opt(it)) }
            else -> emptyList()
        }
    }
}
