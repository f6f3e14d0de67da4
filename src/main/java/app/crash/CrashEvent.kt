/*
 * Represents a crash report as an Event with code "ce": the constructor fixes level, session,
 * name, optional parameters and the list of in-progress items, and the creation time is captured
 * once. The json getter builds a fresh JSONObject string on every read, and toString gives a
 * tab-indented dump for logs. equals and hashCode compare the constructor values but not the
 * timestamp.
 */
package app.crash

import app.tracking.Event

import org.json.JSONArray
import org.json.JSONObject

internal class CrashEvent(
    private val level: Int,
    private val sessionId: Long,
    private val name: String,
    private val parameters: Map<String, Any>?,
    private val inProgress: List<String>?
) : Event {

    override val code: String
        get() = "ce"

    /**
     * Set when the object is constructed, so every json read reports the same time; it is left out
     * of equals and hashCode.
     */
    private val timestamp = System.currentTimeMillis()

    override val json: String
        get() {
            val root = JSONObject()
            root.accumulate("code", code)
            root.accumulate("timestamp", timestamp)
            root.accumulate("level", level)
            root.accumulate("sessionId", sessionId)
            root.accumulate("name", name)
            // Null or empty parameters omit the key entirely rather than writing an empty object;
            // unlike toString, entries with an empty key are still written here.
            if (parameters != null && parameters.isNotEmpty()) {
                val p = JSONObject()
                parameters.entries.forEach {
                    p.accumulate(it.key, it.value)
                }
                root.accumulate("parameters", p)
            }
            // Same rule for inProgress: absent when null or empty, otherwise an array that keeps
            // the list order.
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
            .append("\t timestamp: ").append(timestamp).append('\n')
            .append("\t level: ").append(level).append('\n')
            .append("\t sessionId: ").append(sessionId.toString()).append('\n')
            .append("\t name: ").append(name).append('\n')
        if (parameters != null && parameters.isNotEmpty()) {
            sb.append("\t parameters: ").append("\n")
            parameters.entries.forEach {
                // entries with an empty key are not printed
                if (it.key.isNotEmpty()) {
                    sb.append("\t\tparameter key: ").append(it.key).append(" value: ").append(it.value).append(" \n")
                }
            }
        }

        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\t inProgress: ").append(inProgress).append('\n')
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrashEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (name != other.name) return false
        // Map and list equality are by content, so two events built from equal collections at
        // different times compare equal.
        if (parameters != other.parameters) return false
        return inProgress == other.inProgress
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }


}
