/*
 * Declares the operations an analytics backend exposes: sending events, setting user and tracking
 * properties, and reading values back. Every reader except getState delivers its result through a
 * callback instead of a return value, so the value may arrive after the call returns.
 */
package app.analytics

import app.backend.PaymentCallback
import app.tracking.ResourceAmounts
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import org.json.JSONObject

interface AnalyticsService {
    fun getState(): Int
    fun sendTutorialEvent(step: Int)
    fun sendLevelEvent(level: Int, resources: ResourceAmounts)
    /**
     * The callback is nullable, so an implementation has to work when the caller wants no payment
     * result.
     */
    fun sendPaymentEvent(data: PaymentData, callback: PaymentCallback?)
    fun sendSocialNetworkPost(data: SocialNetworkPostData)
    fun sendAdImpression(data: ValidateAdImpressionData)
    fun sendCurrentBalance(resources: ResourceAmounts)
    fun reportError(message: String)
    /**
     * The amount is a Long; CurrencyAccrualTask widens its Int amount before calling this.
     */
    fun sendCurrencyAccrual(
        currencyName: String,
        amount: Long,
        source: String,
        accrualType: DTDAccrualType
    )
    fun sendFinishProgressionEvent(eventName: String, params: DTDFinishProgressionEventParameters)
    fun sendStartProgressionEvent(eventName: String, params: DTDStartProgressionEventParameters)
    /**
     * Ids are given old first, then new.
     */
    fun replaceUserId(fromUserId: String, toUserId: String)
    /**
     * Takes the full resource amounts alongside the single changed resource and its operation.
     */
    fun sendResourceEvent(operation: String, resourceName: String, resourceAmount: Long, resources: ResourceAmounts)
    fun sendCustomEvent(eventName: String, params: Map<String, Any?>)
    /**
     * Entries may be null, so implementations have to skip or otherwise handle them.
     */
    fun sendJsonEvents(events: List<JSONObject?>)
    fun setReferralProperties(referrer: Map<DTDReferralProperty, String>)
    fun setTrackingAvailability(enabled: Boolean)
    fun setPlayerLevel(level: Int)
    fun setUserId(userId: String)
    fun getCurrentLevel(callback: (Int) -> Unit)
    fun getUserId(callback: (String) -> Unit)
    fun getDeviceId(callback: (String) -> Unit)
    fun getObfuscatedAccountId(callback: (String) -> Unit)
    fun getTrackingAvailability(callback: (Boolean) -> Unit)
    fun getSdkVersion(callback: (String) -> Unit)
    fun isInitialized(callback: (Boolean) -> Unit)
    fun sendBufferedEvents()
    fun startActivity()
    fun stopActivity()
}
