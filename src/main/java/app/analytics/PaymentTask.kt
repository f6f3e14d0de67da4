/*
 * Validates a real-currency or subscription payment and sends it to the service unless it is
 * rejected or excluded. When no service is set, it logs an error under a method name picked by the
 * payment type.
 */
package app.analytics

import app.payment.PaymentType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class PaymentTask(private val facade: AnalyticsFacade,
                  private val paymentType: PaymentType,
                  private val productId: String,
                  private val price: Double,
                  private val currency: String,
                  private val transactionId: String): () -> Unit {
    override fun invoke() {
        facade.sdk?.let {
            // The two branches differ only in the label passed to the validator and the exclusion
            // key checked. Both send the validated data with the same paymentType.
            when (paymentType) {
                PaymentType.REAL_CURRENCY_PAYMENT -> {
                    val data =
                        ValidatorRules.validateCurrencyPayment("RealCurrencyPayment",
                            productId, price, currency, transactionId)

                    if (data != null && !Validator.isExcluded("rp", null)) {
                        it.sendPaymentEvent(data, paymentType)
                    }
                }
                PaymentType.SUBSCRIPTION_PAYMENT -> {
                    val data =
                        ValidatorRules.validateCurrencyPayment("SubscriptionPayment",
                            productId, price, currency, transactionId)

                    if (data != null && !Validator.isExcluded("sbs", null)) {
                        it.sendPaymentEvent(data, paymentType)
                    }
                }
            }
        } ?: let {
            when (paymentType) {
                PaymentType.REAL_CURRENCY_PAYMENT -> facade.logNotInitialized("realCurrencyPayment")
                PaymentType.SUBSCRIPTION_PAYMENT -> facade.logNotInitialized("subscriptionPayment")
            }
        }
    }
}
