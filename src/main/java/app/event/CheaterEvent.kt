/*
 * Records whether the player in a session is flagged as cheating at a given level, as an Event
 * with code "ch". json serializes the three values plus the creation timestamp, while equals and
 * hashCode ignore the timestamp.
 */
package app.event

import app.tracking.Event

import org.json.JSONObject

internal class CheaterEvent (
    private val sessionId: Long,
    private val level: Int,
    private val cheater: Boolean
): Event{

    override val code: String
        get() = "ch"

    /**
     * Captured at construction, not when json is read.
     */
    private val timestamp = System.currentTimeMillis()

    override val json: String
        get() {
            val root = JSONObject()
            root.accumulate("code", code)
            root.accumulate("timestamp", timestamp)
            root.accumulate("sessionId", sessionId)
            root.accumulate("level", level)
            root.accumulate("cheater", cheater)
            return root.toString()
        }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: ").append(code).append('\n')
            .append("\t timestamp: ").append(timestamp.toString()).append('\n')
            .append("\t sessionId: ").append(sessionId.toString()).append('\n')
            .append("\t level: ").append(level.toString()).append('\n')
            .append("\t cheater: " + cheater + "\n")
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CheaterEvent) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        return cheater == other.cheater
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        // Booleans fold in as 1 or 0; for sessionId 5, level 2 and cheater true the result is
        // 31*(31*5+2)+1 = 4868.
        result = 31 * result + if (cheater) 1 else 0
        return result
    }
}
