/*
 * Turns tracking back on for the session, then flushes its buffered events.
 */
package app.analytics

class ResumeTask(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.setTrackingEnabled(true)
        session.eventSender.sendBufferedEvents()
    }

}
