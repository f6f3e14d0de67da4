/*
 * Validates the parameters of a named progression start and sends them, unless validation fails or
 * the event name is excluded. Logs an error when no service is set.
 */
package app.analytics

import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class StartProgressionEventTask(private val facade: AnalyticsFacade,
                                private val parameters: DTDStartProgressionEventParameters,
                                private val eventName: String) : () -> Unit {
    override fun invoke() {
        val sdk = facade.sdk
        if (sdk != null) {
            // Validation works on a clone rather than on the caller's parameters object.
            val parametersCopy = parameters.clone()
            ValidatorRules.validateStartProgressionEvent(eventName, parametersCopy)?.let { data ->
                if (!Validator.isExcluded("pe", eventName)) {
                    sdk.sendStartProgressionEvent(eventName, data)
                }
            }
        } else {
            facade.logNotInitialized("startProgressionEvent")
        }
    }

}
