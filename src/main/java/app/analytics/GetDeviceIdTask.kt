package app.analytics

/** Callback-style getter: on a null core, invokes the callback with "" and logs
 *  that the SDK is not initialized. */
internal class GetDeviceIdTask(
    private val client: AnalyticsFacade,
    private val callback: (String) -> Unit,
) : () -> Unit {
    /**
     * Callers always get an answer; an empty string means the SDK was not initialized.
     */
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            callback("")
            client.logNotInitialized("getDeviceId")
            return
        }
        core.getDeviceId(callback)
    }
}
