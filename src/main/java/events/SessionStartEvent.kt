/*
 * Records the start of a session as an Event with code "ss", carrying a caller-supplied timestamp,
 * a session id, a level and optional in-progress names. Because timestamp is a constructor
 * parameter here, it takes part in equals and hashCode. The JSON and toString forms are rebuilt
 * from the fields on every call.
 */
package events

import app.tracking.Event
import org.json.JSONArray
import org.json.JSONObject

internal class SessionStartEvent(
    val timestamp: Long,
    val sessionId: Long,
    val level: Int,
    private val inProgress: List<String>?
) : Event {

    override val code: String
        get() = "ss"

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            // Null and empty inProgress both produce JSON without the key, yet equals compares the
            // lists directly, so it treats those two cases as different values.
            if (inProgress != null && inProgress.isNotEmpty()) {
                val array = JSONArray()
                inProgress.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    override fun hashCode(): Int {
        // Combines the same four fields that equals compares, multiplying by 31 at each step, so
        // equal events hash alike.
        var result = timestamp.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: ss\n")
            append("\t timestamp: ").append(timestamp).append('\n')
            append("\t sessionId: ").append(sessionId).append('\n')
            append("\t level: ").append(level).append('\n')
            if (inProgress != null && inProgress.isNotEmpty()) append("\t inProgress: ").append(inProgress).append('\n')
        }.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SessionStartEvent
        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
