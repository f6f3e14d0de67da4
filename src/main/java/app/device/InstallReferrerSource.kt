/*
 * Declares a referrer request reporting to a state callback and a support check reporting to a
 * PlayServiceListener.
 */
package app.device

import referrer.PlayServiceListener
import referrer.ReferrerStateCallback

interface InstallReferrerSource {
    fun requestReferrer(installReferrerListener: ReferrerStateCallback)
    fun checkReferrerSupport(installReferrerListener: PlayServiceListener)
}
