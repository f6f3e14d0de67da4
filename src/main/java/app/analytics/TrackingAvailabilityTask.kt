/*
 * Asks the service whether tracking is available. With no service set, the callback receives true
 * and the error is logged.
 */
package app.analytics

class TrackingAvailabilityTask(private val facade: AnalyticsFacade,
                               private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        facade.sdk?.getTrackingAvailability(callback) ?: let {
            callback(true)
            facade.logNotInitialized("getTrackingAvailability")
        }
    }

}
