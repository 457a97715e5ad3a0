/*
 * Turns the optional budget value from applet.json into a list of spend limits, or null when it is
 * absent. parse picks a path by the JSON shape: a bare list or an object with "limits" goes
 * through parseLimits, and a day_usd/month_usd object becomes two limits directly. Every rule that
 * fails throws Bad, with a message that names the path to the offending value, such as
 * budget.limits[1].usd.
 */
package cc.sylatro.app.applets

import cc.sylatro.app.applets.AppletPackage.Bad
import org.json.JSONArray
import org.json.JSONObject

// Spend limits for an applet: the parsed shape applet.json takes, plus the defaults, the dog's own
// defaults, and the strict parser.
object AppletBudget {
    /**
     * Limits built by parseLimits always have usd between 0.01 and 100, a per from PERIODS, and at
     * most four checkAt fractions strictly between 0 and 1.
     */
    data class Limit(val id: String, val usd: Double, val per: String, val checkAt: List<Double> = emptyList())

    private val PERIODS = listOf("hour", "day", "week", "month")

    // New applets start with a $1 daily and a $10 monthly limit; the dog gets $3 a month with a
    // check-in halfway through the month.
    private val DEFAULT_LIMITS = listOf(
        Limit("l1", 1.0, "day"),
        Limit("l2", 10.0, "month"),
    )
    private val DOG_LIMITS = listOf(Limit("l1", 3.0, "month", listOf(0.5)))

    /**
     * Allows 1 to 24 characters, and the first one must be a lowercase letter or a digit.
     */
    private val LIMIT_ID = Regex("^[a-z0-9][a-z0-9_-]{0,23}$")

    // Parse the optional "budget" field. Strict: an unknown field or an impossible limit throws
    // rather than being ignored. Accepted shapes: the bare list ([{"usd": 2, "per": "month"}, ...]),
    // the object form ({"limits": [...], "on_forecast": "..."}), and the {"day_usd", "month_usd"} pair.
    fun parse(v: Any?): List<Limit>? {
        /**
         * A missing or JSON-null budget gives null, never an empty list, because parseLimits needs
         * at least one limit.
         */
        if (v == null || v == JSONObject.NULL) return null

        // A dollar amount from the day_usd/month_usd form, or the default when the field is absent.
        fun usd(o: JSONObject, key: String, default: Double): Double {
            // Only a missing key falls back to the default; an explicit JSON null comes back as
            // JSONObject.NULL, which is not a Number, so it throws.
            val raw = o.opt(key) ?: return default
            val n = raw as? Number ?: throw Bad("budget.$key must be a number of US dollars.")
            val d = n.toDouble()
            if (d in 0.01..100.0) return d
            throw Bad("budget.$key must be from 0.01 to 100.0 dollars.")
        }

        return when (v) {
            is JSONArray -> parseLimits(v, "budget")
            is JSONObject -> if (v.has("limits")) {
                // on_forecast passes this key check, but nothing here reads it.
                v.keys().asSequence().firstOrNull { it != "limits" && it != "on_forecast" }
                    ?.let { throw Bad("budget.$it isn't a budget field (limits, on_forecast).") }
                parseLimits(
                    v.opt("limits") as? JSONArray ?: throw Bad("budget.limits must be a list of {usd, per}."),
                    "budget.limits",
                )
            } else {
                v.keys().asSequence().firstOrNull { it != "day_usd" && it != "month_usd" }
                    ?.let { throw Bad("budget.$it isn't a budget field (limits, or day_usd and month_usd).") }
                val day = usd(v, "day_usd", 1.0)
                // The default month follows a larger day, so {"day_usd": 20} gives 20 a month
                // rather than 10, and the check below cannot trip on a default.
                val month = usd(v, "month_usd", maxOf(10.0, day))
                // Only an explicit month can be lower, e.g. day_usd 5 with month_usd 3 throws.
                if (month < day) throw Bad("budget.month_usd can't be less than budget.day_usd.")
                listOf(Limit("l1", day, "day"), Limit("l2", month, "month"))
            }
            else -> throw Bad("budget must be {\"limits\": [{\"usd\": 2, \"per\": \"month\"}]} (or {\"day_usd\": 0.5, \"month_usd\": 5}).")
        }
    }

    fun parseLimits(list: JSONArray, at: String): List<Limit> = buildList {
        // An empty list throws here, as does a list of nine or more.
        if (list.length() !in 1..8) throw Bad("$at must list 1-8 limits.")
        for (i in 0 until list.length()) {
            val l = list.opt(i) as? JSONObject ?: throw Bad("$at[$i] must be {usd, per}.")
            // unit is accepted here even though the error message lists only four fields.
            l.keys().asSequence().firstOrNull { it !in setOf("id", "usd", "per", "check_at", "unit") }
                ?.let { throw Bad("$at[$i].$it isn't a limit field (id, usd, per, check_at).") }
            if (l.has("unit") && l.optString("unit") != "usd")
                throw Bad("$at[$i].unit: only usd limits exist so far.")
            // An unnamed limit takes its 1-based position as its id; a non-string id becomes "",
            // which fails the regex.
            val id = if (l.has("id")) l.opt("id") as? String ?: "" else "l${i + 1}"
            if (!LIMIT_ID.matches(id)) throw Bad("$at[$i].id must be a short name (lowercase letters, digits, - or _).")
            // This looks only at the limits added so far, so an explicit "l2" in front of an
            // unnamed second entry makes that entry's default "l2" collide and throw.
            if (any { it.id == id }) throw Bad("$at[$i].id $id is used twice.")
            val usd = l.opt("usd") as? Number ?: throw Bad("$at[$i].usd must be a number of US dollars.")
            val amount = usd.toDouble()
            // Infinity and NaN are named separately from the range test.
            if (amount.isInfinite() || amount.isNaN() || amount !in 0.01..100.0)
                throw Bad("$at[$i].usd must be from 0.01 to 100.0 dollars.")
            val per = l.optString("per")
            if (per !in PERIODS) throw Bad("$at[$i].per must be one of ${PERIODS.joinToString()}.")
            // A single number and a list both end up as a list, e.g. 0.5 and [0.5] give the same
            // result.
            val checkAt: List<Double> = when (val raw = l.opt("check_at")) {
                null, JSONObject.NULL -> emptyList()
                // A bare number means one check at that fraction.
                is Number -> listOf(raw.toDouble())
                is JSONArray -> (0 until raw.length()).map {
                    (raw.opt(it) as? Number)?.toDouble()
                        ?: throw Bad("$at[$i].check_at must be fractions of the period, like [0.5].")
                }
                else -> throw Bad("$at[$i].check_at must be fractions of the period, like [0.5].")
            }
            // The negated test also rejects NaN; 0.5 passes, while 0 and 1.0 throw.
            if (checkAt.size > 4 || checkAt.any { !(it > 0.0 && it < 1.0) })
                throw Bad("$at[$i].check_at must be up to 4 fractions between 0 and 1.")
            add(Limit(id, amount, per, checkAt))
        }
    }
}
