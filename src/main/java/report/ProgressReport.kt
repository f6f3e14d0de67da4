/*
 * Event carrying a level, session id, step and an optional in-progress list. The json getter
 * serializes them together with the code and a timestamp fixed at construction, while equality and
 * hashing use only the four constructor fields.
 */
package report

import app.tracking.Event
import org.json.JSONArray
import org.json.JSONObject

class ProgressReport(
    val level: Int,
    val sessionId: Long,
    val step: Int,
    val inProgress: List<String>?
) : Event {


    override val code: String = ""
    /**
     * Captured once, so repeated json calls share it. Two reports built at different moments with
     * the same fields are still equal.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("step", step)
        // A null or empty list omits the key entirely instead of writing an empty array.
        if (!inProgress.isNullOrEmpty()) {
            val array = JSONArray()
            for (i in inProgress) {
                array.put(i)
            }
            json.accumulate("inProgress", array)
        }

        return json.toString()
    }

    /**
     * Uses the same four fields as equals, which keeps equal reports hashing alike.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + step.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("")
            .append("\t timestamp: ").append(timestamp).append('\n')
            .append("\t level: ").append(level).append("\n")
            .append("\t sessionId: ").append(sessionId).append('\n')
            .append("\t step: ").append(step).append('\n')
        if (!inProgress.isNullOrEmpty()) {
            sb.append("\t inProgress: ").append(inProgress).append('\n')
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProgressReport) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (step != other.step) return false
        if (inProgress != other.inProgress) return false

        return true
    }
}
