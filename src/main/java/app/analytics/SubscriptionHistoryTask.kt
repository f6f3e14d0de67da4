/*
 * Validates subscription receipts into events and sends them through sendJsonEvents, unless
 * validation returns null or the "sbsr" key is excluded. Logs an error when no service is set.
 */
package app.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class SubscriptionHistoryTask(private val facade: AnalyticsFacade,
                              private val receipts: List<String>) : () -> Unit {
    override fun invoke() {
        val sdk = facade.sdk
        if (sdk != null) {
            ValidatorRules.validateSubscriptionHistory(receipts)?.let { events ->
                if (!Validator.isExcluded("sbsr", null)) {
                    sdk.sendJsonEvents(events)
                }
            }
        } else {
            facade.logNotInitialized("subscriptionHistory")
        }
    }

}
