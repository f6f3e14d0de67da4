/*
 * Forwards the restore-history question to the service. Without a service, the callback still gets
 * false and the error is logged.
 */
package app.analytics

class RestoreHistoryRequiredTask(private val facade: AnalyticsFacade,
                                 private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        facade.sdk?.isRestoreTransactionHistoryRequired(callback) ?: let {
            callback(false)
            facade.logNotInitialized("isRestoreTransactionHistoryRequired")
        }
    }

}
