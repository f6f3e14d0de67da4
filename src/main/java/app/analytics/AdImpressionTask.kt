package app.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/** Validates an ad impression and passes it to the SDK core unless the event
 *  type is excluded; logs when the SDK is not initialized. */
internal class AdImpressionTask(
    private val client: AnalyticsFacade,
    private val adNetwork: String,
    private val revenue: Double,
    private val adUnitId: String,
    private val placement: String,
) : () -> Unit {
    /**
     * Exits before validating when the core is null, so no validation or exclusion check runs
     * before initialization and the impression is dropped.
     */
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            client.logNotInitialized("adImpression")
            return
        }
        val data = ValidatorRules.validateAdImpression(adNetwork, revenue, adUnitId, placement)
        // The exclusion check passes null as its second argument, so "adrv" events are excluded by
        // type alone, not by any name.
        if (data != null && !Validator.isExcluded("adrv", null)) {
            core.sendAdImpression(data)
        }
    }
}
