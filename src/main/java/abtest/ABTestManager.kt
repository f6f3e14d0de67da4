/*
 * Entry point for A/B-test calls. It keeps the logic object passed to initialize and registers a
 * lifecycle listener with the repository. Apply and reset requests are put on the incoming queue
 * and reach the logic only if initialize has already stored one. Background and foreground events
 * from the repository become queued actions that carry this manager.
 */
package abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class ABTestManager : ABTestApi {
    private var logic: ABTestLogic? = null
    private val lifecycleListener = LifecycleListener()

    inner class LifecycleListener : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming(
                EnterBackgroundAction(
                    manager = this@ABTestManager
                )
            )
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming(
                EnterForegroundAction(
                    manager = this@ABTestManager
                )
            )
        }
    }

    override fun initialize(abTestLogic: ABTestLogic, repository: ILifecycleRepository) {
        logic = abTestLogic
        repository.addLifeCycleListener(lifecycleListener)
    }

    override fun applyConfig() {
        // The null check runs when the queued block executes, not when it is queued. A call made
        // before initialize is therefore logged as an error and dropped, not replayed later.
        QueueManager.runIncoming {
            if (logic == null) {
                logNotInitialized("applyConfig")
                return@runIncoming
            }

            logic?.applyConfig()
        }
    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            if (logic == null) {
                logNotInitialized("resetConfig")
                return@runIncoming
            }

            logic?.resetConfig()
        }
    }

    /**
     * Unlike apply and reset, this read is not queued and runs on the calling thread. It returns
     * an empty map until initialize has run.
     */
    override fun getConfig(): Map<String, Any> {
        return logic?.getConfig() ?: emptyMap()
    }

    private fun logNotInitialized(method: String) {
        Logger.error("In the $method method error has occurred: The SDK is not initialized yet!", null)
    }
}
