/*
 * Passes the enabled flag to the service's setTrackingAvailability, or logs an error when no
 * service is set.
 */
package app.analytics

class SetTrackingAvailabilityTask(private val facade: AnalyticsFacade,
                                  private val enabled: Boolean): () -> Unit {
    override fun invoke() {
        facade.sdk?.setTrackingAvailability(enabled) ?: facade.logNotInitialized("setTrackingAvailability")
    }

}
