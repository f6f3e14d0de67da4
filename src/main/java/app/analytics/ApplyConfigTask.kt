/*
 * Applies a backend config entry to the session, drops inactive users or the history mark when
 * needed, then resets the timers.
 */
package app.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry

class ApplyConfigTask(private val session: Session,
                      private val entry: ConfigEntry) : () -> Unit {
    override fun invoke() {
        // Evaluated before applyConfig, so it sees the config as it was before this entry.
        val needToResetHistory = session.historyManager.isHistoryNeedReset(entry)

        session.config.applyConfig(entry)

        if (session.config.checkIfNeedRemoveUsersData(entry)) {
            session.removeUsers(session.users.inactiveUsers)
        }

        if (needToResetHistory) {
            session.historyManager.resetHistoryMark()
        }
        session.timers.resetTimers()
    }

}
