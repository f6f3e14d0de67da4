/*
 * Connects to the Play install-referrer service and turns its setup result into calls on an
 * InstallReferrerCallback. connect starts the connection; when setup finishes, the response code
 * picks one callback, and on OK the referrer details are read from the same client and passed on.
 * Each callback runs inside QueueManager.runIncoming. disconnect ends the connection on that
 * shared client, but only once the client reports ready.
 */
package referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.eltenix.analytics.internal.queue.QueueManager

class InstallReferrerConnector(private val context: Context) {

    /**
     * Built on first use and then shared by connect, the OK branch and disconnect; NONE mode takes
     * no lock around that first build.
     */
    private val clientLazy = lazy(LazyThreadSafetyMode.NONE) {
        InstallReferrerClient.newBuilder(context).build()
    }

    private fun getClient() = clientLazy.value

    fun connect(referrerListener: InstallReferrerCallback) {
        getClient()?.startConnection(object : InstallReferrerStateListener {

            // A dropped connection is only reported; nothing here reconnects.
            override fun onInstallReferrerServiceDisconnected() {
                QueueManager.runIncoming {
                    referrerListener.onServiceDisconnected()
                }
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                QueueManager.runIncoming {
                    // Reading installReferrer can throw RemoteException, and any exception in this
                    // block is reported as onServiceUnavailable.
                    try {
                        // Only OK, SERVICE_UNAVAILABLE and FEATURE_NOT_SUPPORTED have branches;
                        // any other code, such as DEVELOPER_ERROR, matches none and no callback
                        // fires.
                        when (responseCode) {

                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // A null details object goes to onReferrerMissing.
                                getClient()?.installReferrer?.let {
                                    // The values are copied into locals first, so the inner block
                                    // reads these copies rather than the details object.
                                    val referrer = it.installReferrer
                                    val googlePlayInstantParam = it.googlePlayInstantParam
                                    val installBeginTimestampSeconds = it.installBeginTimestampSeconds
                                    val referrerClickTimestampSeconds = it.referrerClickTimestampSeconds

                                    QueueManager.runIncoming {
                                        referrerListener.onReferrerReceived(
                                            installReferrer = referrer,
                                            googlePlayInstantParam = googlePlayInstantParam,
                                            installBeginTimestampSeconds = installBeginTimestampSeconds,
                                            referrerClickTimestampSeconds = referrerClickTimestampSeconds
                                        )
                                    }
                                } ?: kotlin.run {
                                    QueueManager.runIncoming {
                                        referrerListener.onReferrerMissing()
                                    }
                                }
                            }

                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                QueueManager.runIncoming {
                                    referrerListener.onServiceUnavailable()
                                }
                            }

                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                QueueManager.runIncoming {
                                    referrerListener.onFeatureNotSupported()
                                }
                            }
                        }
                    } catch (err: Exception) {
                        QueueManager.runIncoming {
                            referrerListener.onServiceUnavailable()
                        }
                    }
                }
            }
        })
    }

    fun disconnect(referrerListener: InstallReferrerCallback) {
        // Checking isReady means a call made before setup finishes, or a second call, does
        // nothing.
        getClient()?.takeIf { it.isReady }?.endConnection()
    }
}
