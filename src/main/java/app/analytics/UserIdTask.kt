/*
 * Fetches the user id from the service. With no service, the callback gets an empty string and the
 * error is logged.
 */
package app.analytics

class UserIdTask(private val facade: AnalyticsFacade,
                 private val callback: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        facade.sdk?.getUserId(callback) ?: let {
            callback("")
            facade.logNotInitialized("getUserId")
        }
    }
}
