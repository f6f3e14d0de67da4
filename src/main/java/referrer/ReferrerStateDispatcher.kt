/*
 * Adapts InstallReferrerState events into ReferrerState for a ReferrerStateReceiver. Each state
 * change is matched case by case and forwarded with onReferrerState. After that, the wrapped
 * InstallReferrerSource is asked for a referrer, and its success or failure is reported through
 * onReferrerStateClose. So one onStateChanged call gives one onReferrerState call before the
 * request starts, while a disconnect gives only DisconnectedState.
 */
package referrer

class ReferrerStateDispatcher(
    private val receiver: ReferrerStateReceiver,
    private val playService: PlayServiceWrapper
) : ReferrerStateCallback {

    override fun onStateChanged(state: InstallReferrerState) {
        when (state) {
            is InstallReferrerState.InstallReferrerData -> {
                receiver.onReferrerState(
                    ReferrerState.ReferrerData(
                        installReferrer = state.installReferrer,
                        googlePlayInstantParam = state.googlePlayInstantParam,
                        installBeginTimeStampSeconds = state.installBeginTimeStampSeconds,
                        referrerClickTimestampSeconds = state.referrerClickTimestampSeconds
                    )
                )
            }

            InstallReferrerState.ServiceUnavailableState -> {
                receiver.onReferrerState(ReferrerState.ServiceUnavailableState)
            }

            InstallReferrerState.DeveloperErrorState -> {
                receiver.onReferrerState(ReferrerState.DeveloperErrorState)
            }

            InstallReferrerState.FeatureNotSupportedState -> {
                receiver.onReferrerState(ReferrerState.FeatureNotSupportedState)
            }

            InstallReferrerState.UnknownState -> {
                receiver.onReferrerState(ReferrerState.UnknownState)
            }

            InstallReferrerState.OkState -> {
                receiver.onReferrerState(ReferrerState.OkState)
            }

            InstallReferrerState.ServiceTimeoutState -> {
                receiver.onReferrerState(ReferrerState.FeatureNotSupportedState)
            }
        }

        // Runs after every state, whatever kind was forwarded above; a failure is closed as
        // FeatureNotSupportedState and a success as OkState.
        playService.playServiceRepository.requestReferrer(object : PlayServiceListener {

            override fun onFailure() {
                receiver.onReferrerStateClose(ReferrerState.FeatureNotSupportedState)
            }

            override fun onSuccess() {
                receiver.onReferrerStateClose(ReferrerState.OkState)
            }
        })
    }

    /**
     * Unlike onStateChanged, this starts no referrer request.
     */
    override fun onServiceDisconnected() {
        receiver.onReferrerState(ReferrerState.DisconnectedState)
    }
}
