package app.analytics

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/** Validates a copy of the finish-progression parameters and passes the event
 *  to the SDK core unless it is excluded. */
internal class FinishProgressionTask(
    private val client: AnalyticsFacade,
    private val parameters: DTDFinishProgressionEventParameters,
    private val eventName: String,
) : () -> Unit {
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            client.logNotInitialized("finishProgressionEvent")
            return
        }
        // Validation gets a clone, so the caller's parameter object is not passed to the validator
        // or the core.
        val clone = parameters.clone()
        val data = ValidatorRules.validateFinishProgressionEvent(eventName, clone)
        // Shares the "pe" exclusion type with progression events, keyed by event name.
        if (data != null && !Validator.isExcluded("pe", eventName)) {
            core.sendFinishProgressionEvent(data.eventName, data.parameters)
        }
    }
}
