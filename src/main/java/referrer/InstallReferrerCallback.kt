/*
 * Receives the outcome of one install-referrer connection: referrer data or one of four failure
 * kinds.
 */
package referrer

interface InstallReferrerCallback {

    fun onReferrerReceived(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimestampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )

    fun onFeatureNotSupported()
    fun onServiceUnavailable()
    fun onReferrerMissing()
    fun onServiceDisconnected()
}
