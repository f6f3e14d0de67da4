/*
 * Captures a level snapshot with four optional resource amount groups and an optional list of
 * in-progress names, tagged with a fixed code and a creation timestamp. The json getter serializes
 * it into a JSONObject string, handing each amount group to JsonHelper.putAmounts, and toString
 * prints a tab-indented dump that lists every resource and amount pair. timestamp takes no part in
 * equals or hashCode.
 */
package app.tracking

import org.json.JSONArray
import org.json.JSONObject

class ResourceSnapshot(val level: Int,
                       val sessionId: Long,
                       val balance: ResourceAmounts?,
                       var spent: ResourceAmounts?,
                       var earned: ResourceAmounts?,
                       var bought: ResourceAmounts?,
                       val inProgress: List<String>?): Event {

    override val code = "lu"
    val timestamp = System.currentTimeMillis()

    override val json: String? get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        JsonHelper.putAmounts("balance", balance, json)
        JsonHelper.putAmounts("spent", spent, json)
        JsonHelper.putAmounts("earned", earned, json)
        JsonHelper.putAmounts("bought", bought, json)
        json.accumulate("sessionId", sessionId)

        // Each string in the list becomes one array element; a null or empty list leaves the
        // inProgress key out entirely.
        if (inProgress?.isNotEmpty() == true) {
            val ja = JSONArray()
            for (i in inProgress) ja.put(i)
            json.accumulate("inProgress", ja)
        }

        return json.toString()
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        // Each amount group contributes the hash of its amounts, with 0 when either the group or
        // its amounts is null.
        result = 31 * result + (balance?.amounts?.hashCode() ?: 0)
        result = 31 * result + (spent?.amounts?.hashCode() ?: 0)
        result = 31 * result + (earned?.amounts?.hashCode() ?: 0)
        result = 31 * result + (bought?.amounts?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourceSnapshot) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false

        if (balance != other.balance) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false
        if (bought != other.bought) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun toString(): String {
        val sb = StringBuffer()

        sb.append("\n")
                .append("\t code: " + code + "\n")
                .append("\t timestamp: " + timestamp + "\n")
                .append("\t level: " + level + "\n")

        sb.append("\t sessionId: " + sessionId + "\n")

        // balance is a val and is smart-cast after the null check, whereas the var groups below
        // cannot be, so they are re-read with !!.
        if (balance?.amounts?.isNotEmpty() == true) {
            sb.append("\t balance: " + "\n")
            for (it in balance.amounts)
                sb.append("\t\tresource: " + it.key + " amount: " + it.value + " \n")
        }
        if (spent?.amounts?.isNotEmpty() == true) {
            sb.append("\t spent: " + "\n")
            for (it in spent!!.amounts)
                sb.append("\t\tresource: " + it.key + " amount: " + it.value + " \n")
        }

        if (earned?.amounts?.isNotEmpty() == true) {
            sb.append("\t earned: " + "\n")
            for (it in earned!!.amounts)
                sb.append("\t\tresource: " + it.key + " amount: " + it.value + " \n")
        }

        if (bought?.amounts?.isNotEmpty() == true) {
            sb.append("\t bought: " + "\n")
            for (it in bought!!.amounts)
                sb.append("\t\tresource: " + it.key + " amount: " + it.value + " \n")
        }

        if (inProgress?.isNotEmpty() == true) {
            // The list prints in its standard bracketed form, for example [a, b].
            sb.append("\t inProgress: " + inProgress + "\n")
        }

        return sb.toString()
    }
}
