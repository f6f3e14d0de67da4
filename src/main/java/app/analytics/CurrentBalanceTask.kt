package app.analytics

import app.tracking.ResourceAmounts
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/** Validates the current balances and passes them to the SDK core unless the
 *  event type is excluded. */
internal class CurrentBalanceTask(
    private val client: AnalyticsFacade,
    private val balances: Map<String, Long>,
) : () -> Unit {
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            client.logNotInitialized("currentBalance")
            return
        }
        // The raw map is wrapped in ResourceAmounts before validation.
        val data = ValidatorRules.validateCurrentBalance(ResourceAmounts(balances))
        // Exclusion is checked by type alone with a null name; a null validation result also drops
        // the event.
        if (!Validator.isExcluded("cb", null) && data != null) {
            core.sendCurrentBalance(data)
        }
    }
}
