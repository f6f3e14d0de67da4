/*
 * Records whether tracking was allowed, as an event with a fixed code and a creation timestamp;
 * json serializes all three values, and toString prints them tab-indented.
 */
package app.tracking

import org.json.JSONObject

class TrackingConsentEvent(val trackingAllowed: Boolean) : Event {
    override val code = "ts"
    val timestamp = System.currentTimeMillis()

    override val json: String? get() {
        val json = JSONObject()

        json.accumulate("code", code);
        json.accumulate("timestamp", timestamp);
        json.accumulate("trackingAllowed", trackingAllowed)

        return json.toString();
    }

    override fun toString(): String {
        val sb = StringBuffer()

        sb.append("\n")
                .append("\t code: " + code + "\n")
                .append("\t timestamp: " + timestamp + "\n")
                .append("\t trackingAllowed: " + trackingAllowed + "\n")

        return sb.toString()
    }

    /**
     * Equality depends on the flag alone, so two consent events with the same choice but different
     * timestamps are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingConsentEvent) return false

        if (trackingAllowed != other.trackingAllowed) return false

        return true
    }

    override fun hashCode(): Int {
        // Only two hash values exist, matching the two possible equality classes.
        return if (trackingAllowed) 1 else 0
    }
}
