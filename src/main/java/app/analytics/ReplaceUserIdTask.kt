/*
 * Replaces the previous user id with the new one on the service after validation. A rejected pair
 * triggers the cancellation notice, and a missing service is logged.
 */
package app.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

class ReplaceUserIdTask(private val facade: AnalyticsFacade,
                        private val prevUserId: String,
                        private val userId: String) : () -> Unit {
    override fun invoke() {
        facade.sdk?.let {
            ValidatorRules.validateReplaceUserId("replaceUserId", prevUserId, userId)?.let { user ->
                it.replaceUserId(user.prevUserName, user.userName)
            } ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
        } ?: facade.logNotInitialized("replaceUserId")
    }

}
