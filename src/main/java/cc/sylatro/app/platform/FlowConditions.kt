/*
 * Validates the JSON objects behind "only_if" and turns them into English phrases. check accepts
 * either a single test or an all/any list and passes each test to one. one requires exactly one
 * source key and checks that source's shape and its test key. Step and trigger tests are handed
 * out through the path callback. Every problem goes to the caller's bad callback, which is typed
 * Nothing, so checking stops at the first fault. Each test returns a Needs, and these are
 * OR-merged to report which run-time inputs the condition uses. words and rowsWords read with get*
 * calls that throw on shapes check rejects, so pass them only objects that have already been
 * checked.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.power.SunTimes
import org.json.JSONArray
import org.json.JSONObject

/**
 * A condition object, the part behind "only_if": checked here and put into words.
 */
object FlowConditions {

    /**
     * A test must carry exactly one of these keys. The list order only affects how the error
     * message lists them; all and any are handled by check before this list is consulted.
     */
    private val SOURCES = listOf(
        "step", "trigger",
        "time", "sun", "phone", "zone", "mode",
        "count", "sum",
    )

    /**
     * These are the test keys a step or trigger test may use. The other sources pass narrower sets
     * to oneTest.
     */
    private val TESTS = setOf("is", "is_not", "in", "at_least", "below", "exists")

    /**
     * These are the lowercase codes allowed in time.days. days() compares sets of them to word the
     * result as weekdays or weekends.
     */
    private val DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    private val NETWORKS = listOf("wifi", "mobile", "none")

    // the tests a phone level takes, per phone kind
    private val PHONE = mapOf(
        "charging" to setOf("is", "is_not"),
        "battery" to setOf("at_least", "below"),
        "network" to setOf("is", "is_not", "in"),
    )

    /**
     * These are the named windows for since; hours is the numeric alternative, and rowFilter
     * refuses both together.
     */
    private val SINCE = listOf("today", "this_week", "all")
    /**
     * Matches 24-hour times from 00:00 to 23:59, so "24:00" and a single-digit hour such as "7:00"
     * fail.
     */
    private val HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
    /**
     * Matches a lowercase letter followed by at most 31 lowercase letters, digits or underscores,
     * 32 characters in all. It is used for table and column names.
     */
    private val ID = Regex("^[a-z][a-z0-9_]{0,31}$")

    /**
     * What the checked conditions need at run time.
     *  - [tables]: a count or sum test reads applet tables
     *  - [location]: a test needs the phone's position
     *  - [sunPosition]: a sun test without its own coordinates
     *  - [zone]: a zone test
     */
    class Needs(var tables: Boolean = false, var location: Boolean = false,
                var sunPosition: Boolean = false, var zone: Boolean = false) {
        // Merges by OR, so a need set by any test stays set. The union is the same whether the
        // tests are joined by all or by any.
        fun add(o: Needs) {
            tables = tables || o.tables
            location = location || o.location
            sunPosition = sunPosition || o.sunPosition
            zone = zone || o.zone
        }
    }

    /**
     * Checks one only_if object, a single test or all / any of 2-8 tests (one level deep).
     * Problems go to [bad], which doesn't return; step and trigger tests are handed to
     * [path] with their source, value and position. [flowLevel] marks a flow's own only_if,
     * which can't read a step.
     *
     * Returns what the conditions need at run time.
     */
    fun check(o: Any?, at: String, flowLevel: Boolean,
              path: (source: String, value: Any?, at: String) -> Unit,
              bad: (String) -> Nothing): Needs {
        // The safe cast turns both null and non-objects into a bad call. Because bad returns
        // Nothing, c is non-null after this line.
        val c = o as? JSONObject
            ?: bad("$at: only_if must be an object, like {\"step\":\"id.path\", \"is\":…}, " +
                "{\"time\":{\"between\":[\"22:00\",\"07:00\"]}} or {\"all\":[…]}")
        val combine = listOf("all", "any").filter { c.has(it) }
        // With no combinator the whole object is one test, and ".only_if" is appended to the
        // location here; the list branch appends it together with the index.
        if (combine.isEmpty()) return one(c, "$at.only_if", flowLevel, path, bad)
        // Rejects both {"all":…,"any":…} and extra keys beside the combinator, such as
        // {"all":[…],"step":…}. The message names "all" because combine keeps list order.
        if (combine.size > 1 || c.length() > 1) {
            bad("$at: only_if.${combine[0]} must be alone in its object")
        }
        val list = c.opt(combine[0]) as? JSONArray
            ?: bad("$at: only_if.${combine[0]} must be a list of 2-8 tests")
        // A list of 1 test, or of 9 tests, is rejected.
        if (list.length() !in 2..8) {
            bad("$at: only_if.${combine[0]} takes 2-8 tests")
        }
        val needs = Needs()
        for (i in 0 until list.length()) {
            val t = list.opt(i) as? JSONObject
                ?: bad("$at: only_if.${combine[0]}[$i] must be a test object")
            if (t.has("all") || t.has("any")) {
                bad("$at: only_if.${combine[0]}[$i]: all and any don't nest (one level only)")
            }
            // When at is "x", the second entry of an any list reports its problems as
            // "x.only_if.any[1]".
            needs.add(one(t, "$at.only_if.${combine[0]}[$i]", flowLevel, path, bad))
        }
        return needs
    }

    /**
     * Time, sun, phone, zone, mode, count and sum each return from inside the when. Only step and
     * trigger fall through to the generic test check at the end.
     */
    private fun one(c: JSONObject, at: String, flowLevel: Boolean,
                    path: (source: String, value: Any?, at: String) -> Unit,
                    bad: (String) -> Nothing): Needs {
        // Zero sources, or two sources such as {"time":…,"sun":…}, both fail here.
        val sources = SOURCES.filter { c.has(it) }
        if (sources.size != 1) {
            bad("$at needs exactly one of ${SOURCES.joinToString()} (or all / any)")
        }
        val source = sources[0]
        // others holds every key besides the source. The single test key must be the only entry,
        // which oneTest enforces; time and sun enforce it by requiring others to be empty.
        val others = c.keys().asSequence().filter { it != source }.toList()

        when (source) {
            "time" -> {
                // With `x || bad(…)`, bad runs only when x is false, and the result is discarded.
                // Time carries no test key because the whole condition sits inside its object.
                others.isEmpty() || bad("$at: time is a test on its own: " +
                    "{\"time\":{\"between\":[\"22:00\",\"07:00\"],\"days\":[\"mon\",…]}}")
                val t = c.opt("time") as? JSONObject ?: bad("$at.time must be " +
                    "{\"between\":[\"HH:MM\",\"HH:MM\"], \"days\":[…]}")
                // Only the first unknown key inside time is reported.
                t.keys().asSequence().firstOrNull { it !in setOf("between", "days") }
                    ?.let { bad("$at.time.$it isn't a time field (between, days)") }
                t.has("between") || t.has("days")
                    || bad("$at.time needs between, days or both")
                t.opt("between")?.let { d ->
                    val pair = d as? JSONArray
                    // The type checks come before the regex, so a number or a wrong-length list
                    // fails with the same message.
                    if (pair == null || pair.length() != 2
                        || pair.opt(0) !is String || pair.opt(1) !is String
                        || !HHMM.matches(pair.getString(0)) || !HHMM.matches(pair.getString(1))
                    ) {
                        bad("$at.time.between must be two times [\"HH:MM\", \"HH:MM\"], " +
                            "24-hour, like [\"22:00\", \"07:00\"]")
                    }
                    // ["08:00","08:00"] is rejected here. ["22:00","07:00"] passes, because
                    // nothing requires the start to be earlier than the end.
                    pair.getString(0) != pair.getString(1)
                        || bad("$at.time.between: the two times must differ")
                }
                t.opt("days")?.let { d ->
                    val days = d as? JSONArray
                    // The list must have 1 to 7 entries, each taken from DAYS. Only membership and
                    // length are checked, so ["mon","mon"] passes.
                    if (days == null || days.length() !in 1..7
                        || (0 until days.length()).any { days.opt(it) !in DAYS }
                    ) {
                        bad("$at.time.days must be a list of ${DAYS.joinToString()}")
                    }
                }
                // A time test returns an empty Needs.
                return Needs()
            }
            "sun" -> {
                others.isEmpty() || bad("$at: sun is a test on its own: " +
                    "{\"sun\":{\"after\":\"sunset\", \"offset_min\":0}}")
                val v = c.opt("sun") as? JSONObject
                    ?: bad("$at.sun must be " +
                        "{\"after\" or \"before\": \"sunrise\" or \"sunset\", \"offset_min\"}")
                v.keys().asSequence()
                    .firstOrNull { it !in setOf("after", "before", "offset_min", "latitude", "longitude") }
                    ?.let { bad("$at.sun.$it isn't a sun field (after, before, offset_min, latitude, longitude)") }
                // Exactly one of after or before must be present, and its value must be found in
                // SunTimes.ONS. Giving both keys, or neither, fails.
                val anchors = listOf("after", "before").filter { v.has(it) }
                anchors.size == 1 && v.opt(anchors[0]) in SunTimes.ONS
                    || bad("$at.sun needs one of after or before: sunrise or sunset")
                // offset_min is optional. When it is present, it must be an Int from -180 to 180,
                // so 30.5 fails.
                v.opt("offset_min")?.let { o ->
                    o is Int && o in -180..180
                        || bad("$at.sun.offset_min must be a whole number from -180 to 180")
                }
                // both coordinates or neither; with neither, the phone's saved position is used
                (v.has("latitude") == v.has("longitude")) ||
                    bad("$at.sun: give both latitude and longitude, or neither " +
                        "(the phone then saves a rough position once)")
                // With its own coordinates, a sun test needs nothing extra. Without them it asks
                // for location and sunPosition.
                return if (v.has("latitude")) {
                    coords(v, "$at.sun", bad)
                    Needs()
                } else Needs(location = true, sunPosition = true)
            }
            "phone" -> {
                val kind = c.opt("phone") as? String
                // ok is the set of tests allowed for this phone kind; for example, battery accepts
                // only at_least or below. A missing or unknown kind fails here.
                val ok = kind?.let { PHONE[it] }
                    ?: bad("$at.phone must be ${PHONE.keys.joinToString()}")
                val test = oneTest(others, bad, at, ok)
                val value = c.opt(test)
                // Battery accepts any Number from 0 to 100 inclusive, so 100.5 fails. The else
                // branch covers network.
                when (kind) {
                    "charging" -> value is Boolean || bad("$at.$test must be true or false")
                    "battery" -> (value is Number && value.toDouble() in 0.0..100.0)
                        || bad("$at.$test must be a percentage 0-100")
                    else -> {
                        // For "in" the array contents are checked, and a non-array gives null and
                        // fails. is and is_not wrap their single value in a list. For example,
                        // {"phone":"network","in":["wifi","mobile"]} passes, while "in":[] fails
                        // the isNotEmpty check.
                        val states = if (test == "in")
                            (value as? JSONArray)?.let { a -> (0 until a.length()).map { a.opt(it) } }
                        else listOf(value)
                        (states != null && states.isNotEmpty() && states.all { it in NETWORKS })
                            || bad("$at.$test must be ${if (test == "in") "a list of " else ""}" +
                                NETWORKS.joinToString(", "))
                    }
                }
                return Needs()
            }
            "zone" -> {
                // latitude and longitude are required and go through coords. radius_m is optional;
                // when present, it must be an Int from 100 to 10000.
                val z = c.opt("zone") as? JSONObject
                    ?: bad("$at.zone must be a place {latitude, longitude, radius_m}")
                z.keys().asSequence().firstOrNull { it !in setOf("latitude", "longitude", "radius_m") }
                    ?.let { bad("$at.zone.$it isn't a zone field (latitude, longitude, radius_m)") }
                z.has("latitude") && z.has("longitude")
                    || bad("$at.zone needs latitude and longitude")
                coords(z, "$at.zone", bad)
                z.opt("radius_m")?.let { r ->
                    r is Int && r in 100..10_000
                        || bad("$at.zone.radius_m must be a whole number from 100 to 10000")
                }
                // A zone test only takes "is", where true means inside and false means outside, so
                // is_not is rejected.
                val test = oneTest(others, bad, at, setOf("is"))
                c.opt(test) is Boolean || bad("$at.$test must be true (inside) or false (outside)")
                return Needs(location = true, zone = true)
            }
            "mode" -> {
                // The mode key must hold literally true; the mode name itself goes in the test
                // value.
                c.opt("mode") == true || bad("$at: a mode test is " +
                    "{\"mode\": true, \"is\": \"away\"} (is, is_not or in)")
                val test = oneTest(others, bad, at, setOf("is", "is_not", "in"))
                val value = c.opt(test)
                // For "in", a list of 1 to 12 entries is accepted, and anything else becomes null
                // and fails. Each name must be a String matching Modes.NAME.
                val names = if (test == "in")
                    (value as? JSONArray)?.takeIf { it.length() in 1..12 }
                        ?.let { a -> (0 until a.length()).map { a.opt(it) } }
                else listOf(value)
                if (names == null || names.any { it !is String || !Modes.NAME.matches(it) }) {
                    val what = if (test == "in") "a list of modes" else "a mode"
                    bad("$at.$test must be $what, like \"away\" (lowercase letters, digits or _)")
                }
                return Needs()
            }
            "count" -> {
                val v = c.opt("count") as? JSONObject
                    ?: bad("$at.count must be {\"table\": …, \"since\": \"today\"}")
                // Passing an empty extra set limits count to table, since, hours and where.
                rowFilter(v, "$at.count", setOf(), bad)
                val test = oneTest(others, bad, at, setOf("at_least", "below"))
                // Any Number is accepted as the threshold, including fractions.
                c.opt(test) is Number || bad("$at.$test must be a number")
                return Needs(tables = true)
            }
            "sum" -> {
                val v = c.opt("sum") as? JSONObject
                    ?: bad("$at.sum must be {\"table\": …, \"since\": \"today\", \"column\": …}")
                // sum also allows column. A missing or non-text column becomes "", which fails ID.
                rowFilter(v, "$at.sum", setOf("column"), bad)
                (v.opt("column") as? String ?: "").matches(ID)
                    || bad("$at.sum.column must name a number column of the table")
                val test = oneTest(others, bad, at, setOf("at_least", "below"))
                c.opt(test) is Number || bad("$at.$test must be a number")
                return Needs(tables = true)
            }
        }

        // step and trigger tests: a flow's own only_if runs before any step
        if (flowLevel && source == "step") {
            bad("$at: a flow-level only_if runs before any step, so it can't read a step's result")
        }
        // path is called before the test key is checked. The caller therefore sees the step or
        // trigger value even when the test key later fails.
        path(source, c.opt(source), at)

        val test = oneTest(others, bad, at, TESTS)
        val value = c.opt(test)
        // is and is_not take a single text, number or boolean. in takes 1 to 20 values whose
        // elements are not checked. at_least and below take any Number.
        when (test) {
            "exists" -> value is Boolean || bad("$at.exists must be true or false")
            "is", "is_not" -> (value is String || value is Number || value is Boolean)
                || bad("$at.$test must be text, a number or true/false")
            "in" -> (value is JSONArray && value.length() in 1..20)
                || bad("$at.in must be a list of 1-20 values")
            "at_least", "below" -> value is Number || bad("$at.$test must be a number")
        }
        return Needs()
    }

    private fun oneTest(others: List<String>, bad: (String) -> Nothing,
                        at: String, tests: Set<String>): String {
        // A stray key next to the test key, such as a typo, makes others hold two entries and
        // fails here.
        if (others.size != 1 || others[0] !in tests) {
            bad("$at needs exactly one test: ${tests.joinToString()}")
        }
        return others[0]
    }

    /**
     * Both values must be Numbers, so the string "52.1" fails. They must also be finite, with
     * latitude from -90 to 90 and longitude from -180 to 180.
     */
    private fun coords(o: JSONObject, at: String, bad: (String) -> Nothing) {
        val latitude = o.opt("latitude") as? Number
        val longitude = o.opt("longitude") as? Number
        if (latitude != null && longitude != null
            && latitude.toDouble().isFinite() && longitude.toDouble().isFinite()
            && latitude.toDouble() in -90.0..90.0 && longitude.toDouble() in -180.0..180.0
        ) {
            return
        }
        bad("$at: invalid coordinates")
    }

    /**
     * ["Mon","Wed","Fri"] with "and" gives "Mon, Wed and Fri". A single part is returned as it is,
     * and an empty list gives "".
     */
    private fun join(parts: List<String>, and: String): String = when (parts.size) {
        0, 1 -> parts.joinToString()
        else -> "${parts.dropLast(1).joinToString(", ")} $and ${parts.last()}"
    }

    private fun days(list: List<String>): String {
        // Comparing as a set ignores order and duplicates, so ["fri","mon","tue","wed","thu"]
        // gives "weekdays". Any other list is capitalised in its given order: ["mon","sun"] gives
        // "Mon and Sun".
        return when (list.toSet()) {
            setOf("mon", "tue", "wed", "thu", "fri") -> "weekdays"
            setOf("sat", "sun") -> "weekends"
            else -> join(list.map { day -> day.replaceFirstChar { it.uppercase() } }, "and")
        }
    }

    /**
     * 60 gives "1 hour", 120 gives "2 hours" and 90 gives "90 minutes". words never passes 0 here.
     */
    private fun span(minutes: Int): String =
        if (minutes % 60 == 0) "${minutes / 60} hour${if (minutes == 60) "" else "s"}"
        else "$minutes minutes"

    /**
     * Values outside NETWORKS are printed as they are.
     */
    private fun net(v: Any?) = when (v) {
        "wifi" -> "on Wi-Fi"
        "mobile" -> "on mobile data"
        "none" -> "offline"
        else -> "$v"
    }

    /**
     * Checks the row selection of a count or sum test: table, since or hours, where,
     * plus the [extra] fields the caller allows.
     */
    fun rowFilter(o: JSONObject, at: String, extra: Set<String>,
                  bad: (String) -> Nothing) {
        // Keys outside the allowed set are rejected. The message lists the allowed keys and
        // appends the extra ones, such as ", column" for sum.
        o.keys().asSequence()
            .firstOrNull { it !in setOf("table", "since", "hours", "where") + extra }
            ?.let { bad("$at.$it isn't a field here (table, since, hours, where" +
                extra.joinToString("") { ", $it" } + ")") }
        (o.opt("table") as? String ?: "").matches(ID)
            || bad("$at.table must be a table id of the applet")
        (o.has("since") && o.has("hours"))
            && bad("$at: give since or hours, not both")
        o.opt("since")?.let { s ->
            s in SINCE || bad("$at.since must be today, this_week or all (or give hours)")
        }
        // hours must be an Int from 1 to 720.
        o.opt("hours")?.let { h ->
            h is Int && h in 1..720 || bad("$at.hours must be a whole number from 1 to 720")
        }
        o.opt("where")?.let { w ->
            val f = w as? JSONObject
            // where must have exactly the two keys column and is. An is value of JSON null is
            // allowed, and rowsWords words it as "empty".
            if (f == null || f.length() != 2
                || !ID.matches(f.opt("column") as? String ?: "")
                || !f.has("is")
            ) {
                bad("$at.where must be {\"column\": \"<column>\", \"is\": <value>}")
            }
            val value = f.opt("is")
            value is String || value is Number || value is Boolean || value == JSONObject.NULL
                || bad("$at.where.is must be text, a number, true/false or null")
        }
    }

    // ── words ──────────────────────────────────────────────────────────────────

    private fun num(v: Any?): String =
        (v as? Number)?.let {
            // Whole numbers lose their ".0", so 20.0 gives "20", while 12.5 stays "12.5".
            // Non-numbers are printed as they are.
            val d = it.toDouble(); if (d == Math.floor(d)) d.toLong().toString() else "$d"
        } ?: "$v"

    /** The condition in words; step and trigger tests are worded by [stepWords]. */
    fun words(c: JSONObject, stepWords: (JSONObject) -> String): String {
        val all = c.optJSONArray("all")
        // all and any recurse into their entries and join the results with "and" or "or". For
        // example, an any of two tests reads "A or B".
        if (all != null) return join((0 until all.length())
            .map { words(all.getJSONObject(it), stepWords) }, "and")
        val any = c.optJSONArray("any")
        if (any != null) return join((0 until any.length())
            .map { words(any.getJSONObject(it), stepWords) }, "or")
        // The "if " prefix is removed so the phrase fits inside a joined sentence.
        if (c.has("step") || c.has("trigger")) return stepWords(c).removePrefix("if ")
        if (c.has("time")) {
            val t = c.getJSONObject("time")
            val between = t.optJSONArray("between")?.let {
                "between ${it.getString(0)} and ${it.getString(1)}"
            }
            val on = t.optJSONArray("days")?.let {
                "on ${days((0 until it.length()).map(it::getString))}"
            }
            // Either part may be missing. With both present, the result reads "between 22:00 and
            // 07:00 on weekdays".
            return listOfNotNull(between, on).joinToString(" ")
        }
        if (c.has("sun")) {
            val sun = c.getJSONObject("sun")
            val after = sun.has("after")
            val anchor = sun.optString(if (after) "after" else "before")
            // The offset defaults to 0. "after" with sunset and -30 gives "after 30 minutes before
            // sunset". "before" with sunrise and 60 gives "before 1 hour after sunrise".
            val off = sun.optInt("offset_min", 0)
            val phrase = when {
                off == 0 -> anchor
                off < 0 -> "${span(-off)} before $anchor"
                else -> "${span(off)} after $anchor"
            }
            return "${if (after) "after" else "before"} $phrase"
        }
        if (c.has("phone")) {
            val which = c.optString("phone")
            return if (which == "charging") {
                // The is value is used directly. Without it, is_not is negated, so
                // {"is_not":false} reads as charging.
                val charging = c.opt("is") ?: !(c.opt("is_not") as Boolean)
                if (charging == true) "when the phone is charging"
                else "when the phone isn't charging"
            } else if (which == "battery") {
                // below takes precedence when it is present; otherwise at_least is worded.
                if (c.has("below")) "when the battery is below ${num(c.opt("below"))}%"
                else "when the battery is at least ${num(c.opt("at_least"))}%"
            } else when {
                c.has("is") -> "when the phone is ${net(c.opt("is"))}"
                c.has("is_not") -> "when the phone isn't ${net(c.opt("is_not"))}"
                else -> {
                    val arr = c.getJSONArray("in")
                    "when the phone is " +
                        (0 until arr.length()).joinToString(" or ") { net(arr.opt(it)) }
                }
            }
        }
        if (c.has("zone")) {
            val z = c.getJSONObject("zone")
            // A missing "is" reads as outside. The radius shows as 200 when radius_m is absent.
            val inside = c.optBoolean("is")
            return "when the phone is${if (inside) "" else "n't"} within " +
                "${z.optInt("radius_m", 200)} m of a place"
        }
        if (c.has("mode")) return when {
            c.has("is") -> "when the mode is ${c.opt("is")}"
            c.has("is_not") -> "when the mode isn't ${c.opt("is_not")}"
            else -> {
                val arr = c.getJSONArray("in")
                "when the mode is " +
                    (0 until arr.length()).joinToString(" or ") { arr.optString(it) }
            }
        }
        if (c.has("count")) {
            val co = c.getJSONObject("count")
            val k = if (c.has("below")) "below" else "at_least"
            val n = num(c.opt(k))
            // For example, below 5 with a count over table "log" since today gives: when there are
            // fewer than 5 rows in "log" today.
            val cond = if (c.has("below")) "when there are fewer than $n"
                else "when there are at least $n"
            return "$cond rows in ${rowsWords(co)}"
        }
        if (c.has("sum")) {
            val s = c.getJSONObject("sum")
            val column = s.optString("column")
            val rows = rowsWords(s)
            // either end – state a single threshold
            val bound = if (c.has("below")) "below ${num(c.opt("below"))}"
                else "at least ${num(c.opt("at_least"))}"
            // For example, a sum of "amount" over "log" in the last 24 hours with at_least 100
            // gives: when the total of amount in "log" in the last 24 hours is at least 100.
            return "when the total of $column in $rows is $bound"
        }
        // This is the fallback for an object without any known source key.
        return "when a condition holds"
    }

    /**
     * The rows a count or sum reads, in words: table, where filter and time window.
     */
    fun rowsWords(o: JSONObject): String {
        // An is value of JSON null is worded as "empty"; without a where, the filter part is
        // empty.
        val filter = o.optJSONObject("where")?.let { f ->
            " where ${f.optString("column")} is " +
                if (f.isNull("is")) "empty" else "${f.opt("is")}"
        } ?: ""
        // hours wins over since. since "all", or no window at all, adds no words.
        val window = when {
            o.has("hours") -> o.optInt("hours")
                .let { h -> " in the last ${if (h == 1) "hour" else "$h hours"}" }
            o.optString("since") == "today" -> " today"
            o.optString("since") == "this_week" -> " this week"
            else -> ""
        }
        // The table id is quoted and cut to at most 40 characters.
        return "\"${o.optString("table").take(40)}\"$filter$window"
    }
}
