/*
 * Describes one error occurrence within a session as an Event with code "ue". Each read of json
 * builds a new flat JSON object, and toString prints the same fields line by line. The timestamp
 * is captured when the object is built, but equals and hashCode compare only sessionId, level,
 * length and inProgress, so two events that differ only in creation time are equal.
 */
package events

import app.tracking.Event
import org.json.JSONArray
import org.json.JSONObject

internal class ErrorEvent(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    private val inProgress: List<String>?
) : Event {

    override val code: String
        get() = "ue"

    /**
     * Set once from the system clock when the object is constructed rather than passed in, so
     * every later read of json reuses the same value.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("length", length)
            // The inProgress key is left out entirely when the list is null or empty.
            if (inProgress != null && inProgress.isNotEmpty()) {
                val array = JSONArray()
                inProgress.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: ue\n")
            append("\t timestamp: ").append(timestamp).append('\n')
            append("\t sessionId: ").append(sessionId).append('\n')
            append("\t level: ").append(level).append('\n')
            append("\t length: " + length + "\n")
            if (inProgress != null && inProgress.isNotEmpty()) append("\t inProgress: ").append(inProgress).append('\n')
        }.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of any other class is unequal even if its
        // fields match.
        if (javaClass != other?.javaClass) return false
        other as ErrorEvent
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (length != other.length) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
