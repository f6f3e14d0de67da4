/*
 * Runs as a no-argument function: it stops if no core exists, validates the accrual, checks
 * exclusion, then forwards it.
 */
package app.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/** Validates a currency accrual and passes it to the SDK core unless it is excluded. */
internal class CurrencyAccrualTask(
    private val client: AnalyticsFacade,
    private val currency: String,
    private val amount: Int,
    private val source: String,
    private val accrualType: DTDAccrualType,
) : () -> Unit {
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            client.logNotInitialized("currencyAccrual")
            return
        }
        // Widened once so that validation and sending use the same value, e.g. 250 becomes 250L.
        val longAmount = amount.toLong()
        val data = ValidatorRules.validateCurrencyAccrual(currency, longAmount, source)
        // Exclusion is keyed by the source, so single sources can be filtered out.
        if (data != null && !Validator.isExcluded("ca", source)) {
            core.sendCurrencyAccrual(data.currencyName, longAmount, data.source, accrualType)
        }
    }
}
