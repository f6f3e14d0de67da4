/*
 * Raw outcomes of an install-referrer request: fixed result kinds as singletons, plus
 * InstallReferrerData carrying the referrer string, instant flag and two timestamps in seconds.
 */
package referrer

sealed class InstallReferrerState {

    object FeatureNotSupportedState : InstallReferrerState()

    object ServiceUnavailableState : InstallReferrerState()

    object UnknownState : InstallReferrerState()

    object OkState : InstallReferrerState()

    object DeveloperErrorState : InstallReferrerState()

    object ServiceTimeoutState : InstallReferrerState()

    data class InstallReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : InstallReferrerState()
}
