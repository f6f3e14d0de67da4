/*
 * Validates a level-up with its resource amounts and sends it as a level event unless the "lu" key
 * is excluded. Logs instead when no service is set.
 */
package app.analytics

import app.tracking.ResourceAmounts
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class LevelUpTask(private val facade: AnalyticsFacade,
                  private val level: Int,
                  private val resources: Map<String, Long>) : () -> Unit {
    override fun invoke() {
        val sdk = facade.sdk
        if (sdk != null) {
            // A null result means validation rejected the level-up, and nothing is sent.
            val resourceAmounts = ValidatorRules.validateLevelUp(level, ResourceAmounts(resources))
            if (!Validator.isExcluded("lu", null) && resourceAmounts != null) {
                sdk.sendLevelEvent(level, resourceAmounts)
            }
        } else {
            facade.logNotInitialized("levelUp")
        }
    }

}
