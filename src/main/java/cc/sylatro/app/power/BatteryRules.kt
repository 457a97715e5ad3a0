/*
 * Holds the battery events the phone reports, each with its "battery." prefix. A workflow's
 * battery trigger takes the ones that aren't about charging.
 */
package cc.sylatro.app.power

/** The phone's battery events. */
object BatteryRules {
    val EVENTS = listOf("battery.low", "battery.okay", "battery.charging", "battery.not_charging")
}
