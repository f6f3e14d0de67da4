/*
 * Runs as a no-argument function that checks for a core, validates the event, checks exclusion and
 * forwards the validated copy.
 */
package app.analytics

import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/** Validates a custom event and passes it to the SDK core unless it is excluded. */
internal class CustomEventTask(
    private val client: AnalyticsFacade,
    private val eventName: String,
    private val parameters: DTDCustomEventParameters,
) : () -> Unit {
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            client.logNotInitialized("customEvent")
            return
        }
        val data = ValidatorRules.validateCustomEvent(eventName, parameters.params)
        // A null result means validation rejected the event; exclusion uses the raw event name.
        if (data != null && !Validator.isExcluded("ce", eventName)) {
            // Sends the validated values, not the raw inputs.
            core.sendCustomEvent(data.name, data.params)
        }
    }
}
