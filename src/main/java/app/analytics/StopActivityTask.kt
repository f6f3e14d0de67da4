/*
 * Tells the service to stop activity, and silently does nothing when no service is set.
 */
package app.analytics

class StopActivityTask(private val facade: AnalyticsFacade) : () -> Unit {
    override fun invoke() {
        facade.sdk?.stopActivity()
    }
}
