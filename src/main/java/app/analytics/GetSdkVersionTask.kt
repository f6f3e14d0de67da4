/*
 * Asks the service for its SDK version. With no service, the callback gets an empty string and the
 * error is logged.
 */
package app.analytics

class GetSdkVersionTask(private val facade: AnalyticsFacade,
                        private val callback: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        facade.sdk?.getSdkVersion(callback) ?: let {
            callback("")
            facade.logNotInitialized("getSDKVersion")
        }
    }

}
