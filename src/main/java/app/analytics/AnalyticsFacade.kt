/*
 * Holds the analytics service and queues calls to it. virtualCurrencyPayment widens resource
 * amounts to Long, validates the payment and checks exclusion before sending it. Both queued
 * methods log an error when the service is still null.
 */
package app.analytics

import app.tracking.ResourceAmounts
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class AnalyticsFacade {
    /**
     * Null until assigned from outside. Each queued block reads it when the block runs, not when
     * the public method is called.
     */
    var sdk: AnalyticsService? = null
    val activityHandler = ActivityHandler(this)

    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String,
                               price: Int, resources: Map<String, Int>) {
        QueueManager.runIncoming {
            // Copying the property into a local lets the null check and the send use one value,
            // since a mutable property cannot be smart-cast.
            val service = sdk
            if (service != null) {
                val resourcesLong = resources.mapValues {
                    it.value.toLong()
                }
                ValidatorRules.validateVirtualCurrencyPayment(purchaseId, purchaseType,
                    price.toLong(), ResourceAmounts(resourcesLong.toMap()))?.let { result ->
                    if (!Validator.isExcluded("vp", purchaseId)) {
                        // Sends the caller's price, while the purchase id, type and resources come
                        // from the validated result.
                        service.sendResourceEvent(result.purchaseId, result.purchaseType,
                            price.toLong(), result.boundedResources)
                    }
                }
            } else {
                logNotInitialized("virtualCurrencyPayment")
            }
        }
    }

    fun sendBufferedEvents() {
        QueueManager.runIncoming {
            sdk?.sendBufferedEvents() ?: logNotInitialized("sendBufferedEvents")
        }
    }

    fun logNotInitialized(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }
}
