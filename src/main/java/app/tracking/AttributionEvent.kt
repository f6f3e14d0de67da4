/*
 * Builds an attribution event with a fixed code and a creation timestamp, and renders it two ways:
 * json produces a serialized JSONObject string through the Event interface, and toString gives a
 * tab-indented multi-line dump. equals and hashCode both use the same eight constructor fields and
 * ignore timestamp, so two events built at different moments with equal fields compare equal and
 * hash alike.
 */
package app.tracking

import org.json.JSONArray
import org.json.JSONObject

class AttributionEvent(val sessionId: Long? = null,
                       val source: String? = null,
                       val encryptedSource: String? = null,
                       val campaign: String? = null,
                       val content: String? = null,
                       val medium: String? = null,
                       val term: String? = null,
                       val inProgress: String? = null): Event {
    override val code = "rf"
    /**
     * Captured once at construction, so every json read reports the creation time, not the time of
     * serialization.
     */
    val timestamp = System.currentTimeMillis()

    /**
     * A fresh JSONObject is built on every read; nothing is cached.
     */
    override val json: String? get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)

        json.accumulate("source", source)
        json.accumulate("encrypted_source", encryptedSource)
        json.accumulate("campaign", campaign)
        json.accumulate("content", content)
        json.accumulate("medium", medium)
        json.accumulate("term", term)

        // each character of inProgress becomes one array element
        if (inProgress?.isNotEmpty() == true) {
            val ja = JSONArray()
            for (i in inProgress) ja.put(i)
            json.accumulate("inProgress", ja)
        }

        return json.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()

        // sessionId is printed even when null, as the text null, while the optional fields below
        // appear only when non-null, and inProgress only when non-empty.
        sb.append("\n")
                .append("\t code: " + code + "\n")
                .append("\t timestamp: " + timestamp + "\n")
                .append("\t sessionId: " + sessionId + "\n")
        if (source != null) { sb.append("\t source: " + source + "\n") }
        if (encryptedSource != null) { sb.append("\t encrypted_source: " + encryptedSource + "\n") }
        if (campaign != null) { sb.append("\t campaign: " + campaign + "\n") }
        if (content != null) { sb.append("\t content: " + content + "\n") }
        if (medium != null) { sb.append("\t medium: " + medium + "\n") }
        if (term != null) { sb.append("\t term: " + term + "\n") }
        if (inProgress != null && inProgress.isNotEmpty()) { sb.append("\t inProgress: " + inProgress + "\n") }

        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributionEvent) return false

        if (sessionId != other.sessionId) return false
        if (source != other.source) return false
        if (encryptedSource != other.encryptedSource) return false
        if (campaign != other.campaign) return false
        if (content != other.content) return false
        if (medium != other.medium) return false
        if (term != other.term) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        // A 31-multiplier fold over exactly the fields equals compares, with 0 for each null, so
        // equal events always get equal hashes.
        var result = sessionId?.hashCode() ?: 0
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (encryptedSource?.hashCode() ?: 0)
        result = 31 * result + (campaign?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (medium?.hashCode() ?: 0)
        result = 31 * result + (term?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
