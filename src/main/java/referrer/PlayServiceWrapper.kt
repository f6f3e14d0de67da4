/*
 * Holds the InstallReferrerSource that ReferrerStateDispatcher asks for a referrer.
 */
package referrer

import app.device.InstallReferrerSource

class PlayServiceWrapper(val playServiceRepository: InstallReferrerSource)
