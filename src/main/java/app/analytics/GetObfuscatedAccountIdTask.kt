package app.analytics

/** Callback-style getter: on a null core, invokes the callback with "" and logs
 *  that the SDK is not initialized. */
internal class GetObfuscatedAccountIdTask(
    private val client: AnalyticsFacade,
    private val callback: (String) -> Unit,
) : () -> Unit {
    /**
     * An empty string is the fallback before initialization, so callers cannot tell it apart from
     * a real empty id.
     */
    override fun invoke() {
        val core = client.sdk
        if (core == null) {
            callback("")
            client.logNotInitialized("getObfuscatedAccountId")
            return
        }
        core.getObfuscatedAccountId(callback)
    }
}
