/*
 * Adapts an InstallReferrerConnector to InstallReferrerSource. It turns connector callbacks and
 * thrown errors into InstallReferrerState values for the caller's listener. requestReferrer stores
 * the listener and then connects with one shared callback object, which forwards each outcome to
 * whatever listener is stored at that moment. checkReferrerSupport calls disconnect with that same
 * callback and reports only thrown errors, to its own PlayServiceListener. Only one listener is
 * kept, so a later requestReferrer replaces the earlier one.
 */
package app.device

import android.os.DeadObjectException
import referrer.InstallReferrerCallback
import referrer.InstallReferrerConnector
import referrer.InstallReferrerState
import referrer.PlayServiceListener
import referrer.ReferrerStateCallback

class GoogleInstallReferrer(private val referrerClient: InstallReferrerConnector) : InstallReferrerSource {
    /**
     * Null until requestReferrer runs; the callback's safe calls drop events while it is null.
     */
    private var listener: ReferrerStateCallback? = null

    /**
     * Callback states are forwarded as the matching InstallReferrerState; a missing referrer is
     * forwarded as ServiceUnavailableState.
     */
    private val callback = object : InstallReferrerCallback {
        override fun onReferrerReceived(
            installReferrer: String,
            googlePlayInstant: Boolean,
            installBeginTimestampSeconds: Long,
            referrerClickTimestampSeconds: Long
        ) {
            listener?.onStateChanged(
                InstallReferrerState.InstallReferrerData(
                    installReferrer,
                    googlePlayInstant,
                    installBeginTimestampSeconds,
                    referrerClickTimestampSeconds
                )
            )
        }

        override fun onReferrerMissing() {
            listener?.onStateChanged(InstallReferrerState.ServiceUnavailableState)
        }

        override fun onServiceUnavailable() {
            listener?.onStateChanged(InstallReferrerState.ServiceUnavailableState)
        }

        // Disconnection is passed on as its own listener call rather than as a state change.
        override fun onServiceDisconnected() {
            listener?.onServiceDisconnected()
        }

        override fun onFeatureNotSupported() {
            listener?.onStateChanged(InstallReferrerState.FeatureNotSupportedState)
        }
    }

    override fun requestReferrer(installReferrerListener: ReferrerStateCallback) {
        // Errors from connect go to the passed listener, not the stored field. A security failure
        // gives UnknownState, a dead binder gives ServiceTimeoutState and any other Exception
        // gives DeveloperErrorState. DeadObjectException must stay before Exception to get its own
        // state. Errors other than NoClassDefFoundError propagate.
        try {
            // The listener is stored before connecting, so a callback fired during connect already
            // finds it.
            listener = installReferrerListener
            referrerClient.connect(callback)
        } catch (e: SecurityException) {
            installReferrerListener.onStateChanged(InstallReferrerState.UnknownState)
        } catch (e: NoClassDefFoundError) {
            // A missing referrer library means the feature is not there.
            installReferrerListener.onStateChanged(InstallReferrerState.FeatureNotSupportedState)
        } catch (e: DeadObjectException) {
            installReferrerListener.onStateChanged(InstallReferrerState.ServiceTimeoutState)
        } catch (e: Exception) {
            installReferrerListener.onStateChanged(InstallReferrerState.DeveloperErrorState)
        }
    }

    override fun checkReferrerSupport(installReferrerListener: PlayServiceListener) {
        try {
            // Success produces no call on the listener here. A missing class is reported as
            // onReferrerMissing, while a dead binder or any other Exception is reported as
            // onFeatureNotSupported.
            referrerClient.disconnect(callback)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.onReferrerMissing()
        } catch (e: DeadObjectException) {
            installReferrerListener.onFeatureNotSupported()
        } catch (e: Exception) {
            installReferrerListener.onFeatureNotSupported()
        }
    }
}
