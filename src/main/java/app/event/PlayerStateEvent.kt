/*
 * Captures a player's state for a session as an Event with code "pl": a numeric level, a map of
 * typed ParamValue entries and an optional list of in-progress items. The json getter unwraps each
 * ParamValue by its subtype into a plain JSON value, rebuilding the string on every read. toString
 * renders a readable dump through ValueFormatter. The timestamp is fixed at construction and is
 * excluded from equals and hashCode.
 */
package app.event

import app.tracking.Event

import org.json.JSONArray
import org.json.JSONObject

internal class PlayerStateEvent(
    private val level: Long,
    private val sessionId: Long,
    private val parameters: Map<String, ParamValue>?,
    private val inProgress: List<String>?
) : Event {

    override val code: String
        get() = "pl"

    private val timestamp = System.currentTimeMillis()

    override val json: String
        get() {
            val root = JSONObject()
            root.accumulate("code", code)
            root.accumulate("timestamp", timestamp)
            root.accumulate("level", level)
            root.accumulate("sessionId", sessionId)

            // Unlike CrashEvent, a null map is written as an explicit JSON null and an empty map
            // as an empty object, so the parameters key is always present.
            if (parameters == null) {
                root.accumulate("parameters", JSONObject.NULL)
            } else {
                val p = JSONObject()
                parameters.entries.forEach {
                    val key = it.key
                    val paramValue = it.value
                    // Each subtype's wrapped value is written as the matching JSON type; a
                    // ParamValue matching none of these branches adds no key.
                    when (paramValue) {
                        is ParamInt -> {
                            p.accumulate(key, paramValue.value)
                        }
                        is ParamLong -> {
                            p.accumulate(key, paramValue.value)
                        }
                        is ParamLazy -> {
                            // holder.value is read at serialization time, so each json read takes
                            // whatever the holder yields at that moment.
                            p.accumulate(key, paramValue.holder.value)
                        }
                        is ParamDouble -> {
                            p.accumulate(key, paramValue.value)
                        }
                        is ParamBoolean -> {
                            p.accumulate(key, paramValue.value)
                        }
                        is ParamNull -> {
                            // ParamNull keeps its key with a JSON null instead of dropping it.
                            p.accumulate(key, JSONObject.NULL)
                        }
                    }
                }
                root.accumulate("parameters", p)
            }

            if (inProgress != null && inProgress.isNotEmpty()) {
                val s = JSONArray()
                inProgress.forEach {
                    s.put(it)
                }
                root.accumulate("inProgress", s)
            }
            return root.toString()
        }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: ").append(code).append('\n')

        sb.append("\t timestamp: ").append(timestamp).append('\n')
            .append("\t level: ").append(level).append('\n')
            .append("\t sessionId: ").append(sessionId.toString()).append('\n')
        // Here null and empty maps both print nothing, which differs from json.
        if (parameters != null && parameters.isNotEmpty()) {
            sb.append("\t parameters: ").append("\n")
            val parameterString = ArrayList<String>(parameters.size)
            parameters.entries.forEach {
                parameterString.add("\t\tkey: ${it.key} value: ${ValueFormatter.format(it.value)}")
            }
            // Lines are joined with a comma and newline, and the last has no trailing newline,
            // which is why the inProgress line below starts with one.
            sb.append(parameterString.joinToString(",\n"))
        }

        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\n\t inProgress: ").append(inProgress).append('\n')
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayerStateEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (parameters != other.parameters) return false
        return inProgress == other.inProgress
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }


}
