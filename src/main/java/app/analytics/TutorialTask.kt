/*
 * Validates a tutorial step and sends it as a tutorial event, unless validation returns null or
 * isExcluded flags the validated step. Logs an error when no service is set.
 */
package app.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class TutorialTask(private val facade: AnalyticsFacade,
                   private val tutorialStep: Int) : () -> Unit {
    override fun invoke() {
        val sdk = facade.sdk
        if (sdk != null) {
            ValidatorRules.validateTutorial(tutorialStep)?.let { step ->
                if (!Validator.isExcluded("tr", step)) {
                    sdk.sendTutorialEvent(step)
                }
            }
        } else {
            facade.logNotInitialized("tutorial")
        }
    }

}
