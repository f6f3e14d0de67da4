/*
 * Entry point for install-referrer outcomes, implemented by ReferrerStateDispatcher.
 */
package referrer

interface ReferrerStateCallback {

    fun onStateChanged(state: InstallReferrerState)
    fun onServiceDisconnected()
}
