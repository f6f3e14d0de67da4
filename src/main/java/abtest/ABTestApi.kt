/*
 * Contract for the A/B-test entry point: call initialize first, then apply, reset or read the
 * config.
 */
package abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

interface ABTestApi {
    fun initialize(abTestLogic: ABTestLogic, repository: ILifecycleRepository)
    fun applyConfig()
    fun resetConfig()
    fun getConfig(): Map<String, Any>
}
