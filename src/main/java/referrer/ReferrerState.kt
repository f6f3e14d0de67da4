/*
 * Outcomes passed to a ReferrerStateReceiver; unlike InstallReferrerState it has DisconnectedState
 * and no timeout case.
 */
package referrer

sealed class ReferrerState {

    object FeatureNotSupportedState : ReferrerState()

    object OkState : ReferrerState()

    object ServiceUnavailableState : ReferrerState()

    object DeveloperErrorState : ReferrerState()

    object UnknownState : ReferrerState()

    /**
     * Sent by ReferrerStateDispatcher when the service connection drops.
     */
    object DisconnectedState : ReferrerState()

    data class ReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : ReferrerState()
}
