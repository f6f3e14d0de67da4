/*
 * Validates a social network connection and sends the resulting data, unless validation yields
 * null or isExcluded flags it. Logs an error when no service is set.
 */
package app.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class SocialNetworkConnectTask(private val facade: AnalyticsFacade,
                               private val network: DTDSocialNetwork
) : () -> Unit {

    override fun invoke() {
        val sdk = facade.sdk
        if (sdk != null) {
            ValidatorRules.validateSocialNetworkConnect(network)?.let { data ->
                if (!Validator.isExcluded("sc", data)) {
                    sdk.sendSocialNetworkConnect(data)
                }
            }
        } else {
            facade.logNotInitialized("socialNetworkConnect")
        }
    }

}
