/*
 * Validates an applet trigger object by throwing ApiError 422 on the first rule it breaks, and
 * returns nothing. It rejects unknown keys, mismatched ids, bad identifiers, unsupported
 * transports or adapters, an out-of-range cooldown and malformed mappings.
 */
package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError
import org.json.JSONObject

abstract class ApplicationEvents {
    companion object {
        fun validateTrigger(trigger: JSONObject) {
            trigger.only("type", "applet_id", "application_id", "source_id", "transport", "package", "adapter", "mapping", "event_type", "cooldown_seconds")
            // The legacy application_id may appear beside applet_id only when both hold the same
            // string.
            if (trigger.has("applet_id") && trigger.has("application_id") && trigger.optString("applet_id") != trigger.optString("application_id")) {
                throw ApiError(422, "invalid_source", "applet_id and legacy application_id must agree")
            }
            // Only one id key is checked: applet_id when present, otherwise application_id, which
            // text() then requires to exist.
            listOf(if (trigger.has("applet_id")) "applet_id" else "application_id", "source_id").forEach {
                val id = trigger.text(it, 80)
                if (!Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,79}").matches(id)) throw ApiError(422, "invalid_source", "Use a stable applet and source identifier")
            }
            val transport = trigger.text("transport", 16)
            if (transport !in setOf("webhook", "notification")) throw ApiError(422, "invalid_source", "Choose webhook or notification")
            // Notification triggers must have a package of at most 256 characters, and webhook
            // triggers must not have one.
            if (transport == "notification") trigger.text("package", 256) else if (trigger.has("package")) throw ApiError(422, "invalid_source", "package applies only to notifications")
            val adapter = trigger.text("adapter", 16, "generic")
            if (adapter !in setOf("generic", "tapo")) throw ApiError(422, "invalid_adapter", "Choose generic or tapo")
            // This is called only for its check: an absent key gives 30, and a present one must be
            // a whole number from 0 to 86400.
            trigger.whole("cooldown_seconds", 30, 0, 86_400)
            trigger.text("event_type", 80, "")
            val mapping = trigger.optJSONObject("mapping")
            if (mapping != null) {
                mapping.only("type", "device_id", "device_name", "title", "text", "occurred_at")
                mapping.keys().forEach { field ->
                    val path = mapping.text(field, 256)
                    // Each mapped value must be a path of one to eight dot-separated segments,
                    // such as "payload.device.name".
                    if (!Regex("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+){0,7}").matches(path)) throw ApiError(422, "invalid_mapping", "Mappings use bounded dotted object paths")
                }
            }
            // optJSONObject gives null for a non-object mapping, so a string mapping skips the
            // block above and is rejected here.
            if (trigger.has("mapping") && mapping == null) {
                throw ApiError(422, "invalid_mapping", "mapping must be an object")
            }
        }

        fun isAppletEvent(eventType: String?): Boolean = eventType == "applet.event" || eventType == "application.event"
    }
}
