/*
 * Validates a social network post together with its message and sends the validated data, unless
 * validation returns null or the "sp" key is excluded for that data. Logs an error when no service
 * is set.
 */
package app.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class SocialNetworkPostTask(private val facade: AnalyticsFacade,
                            private val network: DTDSocialNetwork,
                            private val message: String) : () -> Unit {
    override fun invoke() {
        val sdk = facade.sdk
        if (sdk != null) {
            ValidatorRules.validateSocialNetworkPost(network, message)?.let { data ->
                if (!Validator.isExcluded("sp", data)) {
                    sdk.sendSocialNetworkPost(data)
                }
            }
        } else {
            facade.logNotInitialized("socialNetworkPost")
        }
    }

}
