/*
 * Identification outcome holding eleven optional, mutable user fields, among them creation time,
 * payment counts and sums, subscription status, channel and campaign. Every field defaults to
 * null, so an instance can be built with any subset, and data-class equality compares all eleven.
 */
package app.backend

data class UserData(
    var created: Long? = null,
    var isNewUser: Boolean? = null,
    var firstVersion: String? = null,
    var payingCapacity: Long? = null,
    var paymentsCount: Long? = null,
    var paymentsSum: Double? = null,
    var subscriptionPaymentsCount: Long? = null,
    var subscriptionPaymentsSum: Double? = null,
    var subscriptionStatus: Long? = null,
    var channel: Long? = null,
    var campaign: Long? = null,
) : BackendSummary() {
    /**
     * Appends one tab-indented name and value line per non-null field in declaration order and
     * skips nulls; for example, only created = 5 gives the single line "\tcreated: 5\n".
     */
    override fun toString(): String {
        val content = StringBuffer()
        
        created?.let {
            content.append("\tcreated: $it\n")
        }
        
        isNewUser?.let {
            content.append("\tisNewUser: $it\n")
        }
        
        firstVersion?.let {
            content.append("\tfirstVersion: $it\n")
        }
        
        payingCapacity?.let {
            content.append("\tpayingCapacity: $it\n")
        }
        
        paymentsCount?.let {
            content.append("\tpaymentsCount: $it\n")
        }
        
        paymentsSum?.let {
            content.append("\tpaymentsSum: $it\n")
        }
        
        subscriptionPaymentsCount?.let {
            content.append("\tsubscriptionPaymentsCount: $it\n")
        }
        
        subscriptionPaymentsSum?.let {
            content.append("\tsubscriptionPaymentsSum: $it\n")
        }
        
        subscriptionStatus?.let {
            content.append("\tsubscriptionStatus: $it\n")
        }
        
        channel?.let {
            content.append("\tchannel: $it\n")
        }

        campaign?.let {
            content.append("\tcampaign: $it\n")
        }

        // With all fields null nothing was appended, so the placeholder text is returned in place
        // of an empty dump.
        return if (content.isEmpty()) "Empty failed" else content.toString() 
    }
}
