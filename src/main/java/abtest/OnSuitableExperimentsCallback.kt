/*
 * Handles, on the incoming queue, the server's answer to an offer of suitable experiments. The
 * branches are tried in order. An empty answer is treated as a refusal. A still-valid activation
 * timeout accepts the first experiment. A pending offer after the timeout counts as expired. If
 * none of these holds, nothing happens.
 */
package abtest

import app.backend.InvolvedExperiment
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import lookup.ExperimentMarker
import lookup.SuitableExperiments

internal class OnSuitableExperimentsCallback(
    private val manager: ExperimentProcessor
) : (List<InvolvedExperiment>, SuitableExperiments) -> Unit {
    override fun invoke(experiments: List<InvolvedExperiment>, suitableExperiments: SuitableExperiments) {
        QueueManager.runIncoming {
            when {
                // An empty list reports Failure with an exception and stops the activation task.
                // It then marks the offered suitable items as refused in state and resets the
                // processor.
                experiments.isEmpty() -> {
                    val e = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                    manager.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                    manager.taskService.activationTask.stopTask()
                    manager.state.markAsRefused(suitableExperiments.items)
                    manager.resetState()
                    Logger.error("[A/B-Test Module] Suitable experiments [${suitableExperiments.items}] marked as refused")
                }
                // Only the first returned experiment is used. Its id and group are cached as the
                // marker before applyMarker runs, so the cached marker is already in place when it
                // is applied.
                manager.taskService.activationTask.isTimeoutValid -> {
                    experiments.firstOrNull()?.let { activateExperiment ->
                        val activeExperimentMarker =
                            ExperimentMarker(
                                experimentId = activateExperiment.experimentId,
                                group = activateExperiment.group
                            )
                        Logger.info(
                            "[A/B-Test Module] Offer accept experiment id:[${activateExperiment.experimentId}] group:[${activateExperiment.group}]"
                        )
                        manager.involvedExperiments.cacheExperimentMarker(
                            marker = activeExperimentMarker
                        )
                        manager.applyMarker(activeExperimentMarker)
                    }
                }
                // This branch is reached when the activation timeout has lapsed while an offer is
                // still pending. Here the items are marked as processed, not refused in state, and
                // the error message quotes the hold-up time in seconds.
                manager.offerPending -> {
                    val e =
                        Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${manager.taskService.activationTask.holdUpTime} seconds")
                    manager.listener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                    manager.processedExperiments.markAsProcessed(suitableExperiments.items)
                    Logger.info("[A/B-Test Module] Suitable experiments [${suitableExperiments.items}] marked as refused")
                    manager.resetState()
                }
            }
        }
    }
}
