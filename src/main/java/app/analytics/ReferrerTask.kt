/*
 * Validates the referral properties and sets them on the service, unless validation returns null
 * or the "rf" key is excluded. Logs an error when no service is set.
 */
package app.analytics

import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class ReferrerTask(private val facade: AnalyticsFacade,
                   private val referrerData: Map<DTDReferralProperty, String>) : () -> Unit {
    override fun invoke() {
        val sdk = facade.sdk
        if (sdk != null) {
            ValidatorRules.validateReferrer(referrerData)?.let { referrer ->
                if (!Validator.isExcluded("rf", null)) sdk.setReferralProperties(referrer)
            }
        } else {
            facade.logNotInitialized("referrer")
        }
    }

}
