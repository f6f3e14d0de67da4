package app.analytics

/** Callback-style getter: on a null core, invokes the callback with 0 and logs
 *  that the SDK is not initialized. */
internal class GetCurrentLevelTask(
    private val client: AnalyticsFacade,
    private val callback: (Int) -> Unit,
) : () -> Unit {
    /**
     * The callback is always invoked exactly once here, with 0 as a fallback before
     * initialization.
     */
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            // The callback runs before the log call.
            callback(0)
            client.logNotInitialized("getCurrentLevel")
            return
        }
        core.getCurrentLevel(callback)
    }
}
