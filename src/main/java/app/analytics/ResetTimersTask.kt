/*
 * Restarts the request and alive timers, but only while tracking is available and the activity is
 * active.
 */
package app.analytics

class ResetTimersTask(private val session: Session) : () -> Unit {
    override fun invoke() {
        if (session.config.trackingAvailable && session.activity.isActive()) {
            session.timers.resetRequestTimer()
            session.timers.resetAliveTimer()
        }
    }

}
