/*
 * Sets the player level on the service when inInterval accepts it, and otherwise posts the
 * cancellation notice. Logs when no service is set.
 */
package app.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class SetCurrentLevelTask(private val facade: AnalyticsFacade,
                          private val level: Int): () -> Unit {
    override fun invoke() {
        facade.sdk?.let {
            // The bounds are 1 and Int.MAX_VALUE - 1, so a level of 0, for example, lies below the
            // lower bound.
            if (Validator.inInterval("SetCurrentLevel", "The level argument value",
                    level, 1, Int.MAX_VALUE - 1)) {
                it.setPlayerLevel(level)
            } else {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
            }
        } ?: facade.logNotInitialized("setCurrentLevel")
    }

}
