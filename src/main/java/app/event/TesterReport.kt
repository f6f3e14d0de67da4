/*
 * Builds a tester report event whose json payload is a flat JSON object of its code, creation
 * time, sessionId, level and tester flag. Each read of json builds a new object.
 */
package app.event

import app.tracking.Event
import org.json.JSONObject

/**
 * Event with code "tstr". timestamp is taken once at construction, so json reports the creation
 * time however late it is called.
 */
class TesterReport(
    private val sessionId: Long,
    private val level: Int,
    private val tester: Boolean,
) : Event {
    private val timestamp: Long = System.currentTimeMillis()

    override val code: String get() {
        return "tstr"
    }

    override val json: String get() {
        val details = JSONObject()
        details.accumulate("code", code)
        details.accumulate("timestamp", timestamp)
        details.accumulate("sessionId", sessionId)
        details.accumulate("level", level)
        details.accumulate("tester", tester)
        return details.toString()
    }

    override fun toString(): String {
        // Gives a multi-line, tab-indented dump of the same five fields that json carries.
        val b = StringBuffer()
        b.append("\n")
        b.append("\t code: ").append(code).append("\n")
        b.append("\t timestamp: ").append(timestamp).append("\n")
        b.append("\t sessionId: ").append(sessionId).append("\n")
        b.append("\t level: ").append(level).append("\n")
        b.append("\t tester: ").append(tester).append("\n")
        return b.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TesterReport) return false

        // Only these three fields are compared, so reports that differ only in creation time are
        // equal.
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (tester != other.tester) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same three fields that equals compares, so equal reports share a hash.
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + (if (tester) 1 else 0)
        return result
    }
}
