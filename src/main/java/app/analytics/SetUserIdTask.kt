/*
 * Validates the user id and sets the result on the service. A null from validation posts the
 * cancellation notice, and a missing service is logged.
 */
package app.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

class SetUserIdTask(private val facade: AnalyticsFacade,
                    private val userId: String): () -> Unit {
    override fun invoke() {
        facade.sdk?.let {
            ValidatorRules.validateUserId("SetUserId", userId)?.let(it::setUserId)
                ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
        } ?: facade.logNotInitialized("SetUserId")
    }

}
