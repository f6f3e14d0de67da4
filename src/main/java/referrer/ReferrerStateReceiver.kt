/*
 * Consumer of mapped referrer states; onReferrerStateClose carries the outcome of the follow-up
 * referrer request.
 */
package referrer

interface ReferrerStateReceiver {

    fun onReferrerState(state: ReferrerState)
    fun onReferrerStateClose(state: ReferrerState)
}
