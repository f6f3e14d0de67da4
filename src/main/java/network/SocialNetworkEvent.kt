/*
 * Records a social-network interaction during a session as a public Event with code "sc", adding
 * the network's name to the level, session and in-progress fields. The JSON payload and toString
 * text are rebuilt on each access from the constructor values plus a timestamp taken at
 * construction. Equality and hashing use only level, sessionId, socialNetwork and inProgress.
 */
package network

import app.tracking.Event
import org.json.JSONArray
import org.json.JSONObject

class SocialNetworkEvent(
    private val level: Int,
    val sessionId: Long,
    private val socialNetwork: String,
    private val inProgress: List<String>?
) : Event {

    /**
     * Stored once as an initialized property rather than returned by a getter, and toString reads
     * it instead of repeating the literal.
     */
    override val code = "sc"

    val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("socialNetwork", socialNetwork)
            // A list such as ["a","b"] is copied element by element into a new JSONArray, while a
            // null or empty list adds no inProgress key.
            if (inProgress != null && inProgress.isNotEmpty()) {
                val array = JSONArray()
                inProgress.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + socialNetwork.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: ").append(code).append('\n')
            append("\t timestamp: ").append(timestamp).append('\n')
            append("\t level: ").append(level).append('\n')
            append("\t sessionId: ").append(sessionId).append('\n')
            append("\t socialNetwork: ").append(socialNetwork).append('\n')
            if (inProgress != null && inProgress.isNotEmpty()) append("\t inProgress: ").append(inProgress).append('\n')
        }.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as SocialNetworkEvent
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (socialNetwork != other.socialNetwork) return false
        if (inProgress != other.inProgress) return false
        return true
    }
}
