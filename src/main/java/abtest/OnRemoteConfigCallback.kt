/*
 * Handles a successful remote-config response on the incoming queue. It may report the config as
 * received, stops the config task, and stores the config and experiments. It then rebuilds the
 * experiment state and, if no experiment marker is cached, starts an experiment search. The stored
 * project version decides whether the new response replaces what is already held.
 */
package abtest

import app.backend.SuccessResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.queue.QueueManager

internal class OnRemoteConfigCallback(
    private val manager: ExperimentProcessor
) : (SuccessResult) -> Unit {
    override fun invoke(remoteConfig: SuccessResult) {
        QueueManager.runIncoming {
            val experimentMarker = manager.involvedExperiments.tryLoadExperimentMarker()

            // With no cached marker, the listener is told Success only while the config timeout is
            // still valid or when the hold-up time is zero. In every other case the task is simply
            // stopped below.
            if (experimentMarker == null) {
                if (manager.taskService.configTask.isTimeoutValid || (manager.taskService.configTask.holdUpTime == 0.0)) {
                    manager.taskService.configTask.stopTask()
                    manager.listener?.onReceived(DTDRemoteConfigReceiveResult.Success)
                }
            }

            manager.taskService.configTask.stopTask()

            val projectVersion = manager.state.abTestsProjectVersion
            val hasSuitableSession = remoteConfig.sessions.any { it.isSuitable }

            // A stored project version blocks the update only when it equals the response's
            // sessionId and no session is suitable. With no stored version, the response is always
            // applied.
            if (projectVersion != null) {
                if ((projectVersion != remoteConfig.sessionId) || hasSuitableSession) {
                    manager.state.applyRemoteConfig(remoteConfig)
                    manager.state.applyExperiments(remoteConfig.sessions)
                }
            } else {
                manager.state.applyRemoteConfig(remoteConfig)
                manager.state.applyExperiments(remoteConfig.sessions)
            }

            manager.state.createExperimentState()
            manager.updateReportData(null)

            if (manager.involvedExperiments.tryLoadExperimentMarker() == null) {
                manager.searchOnEvent(eventObject = null)
            }
        }
    }
}
