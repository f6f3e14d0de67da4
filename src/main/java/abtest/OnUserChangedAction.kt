/*
 * Reacts to a user change by discarding the previous user's experiment progress. It then either
 * reactivates a cached marker or offers the next experiment. It does nothing unless a listener is
 * set and the device counts users.
 */
package abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.domain.User

internal class OnUserChangedAction(
    private val manager: ExperimentProcessor
) : (User) -> Unit {
    override fun invoke(prevUser: User) {
        if (manager.listener == null || manager.deviceInfo.isUserCounting.not()) return

        if (manager.listener == null) return

        // State is rebuilt and prepared only after the pending activation, the provider data and
        // the cached marker have been cleared. The marker lookup below therefore runs against the
        // rebuilt state.
        manager.taskService.activationTask.stopTask()
        manager.activationPending = false
        manager.processedExperiments.removeAudienceCheckMarks()
        manager.provider.experimentMarker = null
        manager.provider.eventProvider = null
        manager.involvedExperiments.cacheExperimentMarker(
            marker = null
        )
        manager.processedExperiments.clearTemporaryProcessedExperiments()
        manager.involvedExperiments.stopActiveExperiment()
        manager.state.createExperimentState()
        manager.prepareState()

        val experimentMarker = manager.involvedExperiments.tryLoadExperimentMarker()

        if (experimentMarker != null) {
            manager.activateMarker(experimentMarker)
        } else {
            // If the previous user belonged to a group, the stored remote-config parameters are
            // cleared and the listener is told of a successful change before the next offer.
            // Either way, the next experiment is offered.
            if (manager.involvedExperiments.isUserHasInvolvedGroup(prevUser)) {
                manager.remoteConfigStore.clearRemoteConfigParameters()
                manager.listener?.onPrepareToChange()
                manager.listener?.onChanged(DTDRemoteConfigChangeResult.Success)

                manager.offerNextExperiment()
            } else {
                manager.offerNextExperiment()
            }
        }
    }
}
