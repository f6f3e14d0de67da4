package anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger

/** Checks a purchase receipt with the anti-cheat service and reports the result
 *  to the callback; reports an internal error when the SDK is not initialized. */
internal class VerifyPaymentTask(
    private val client: AntiCheatClient,
    private val callback: (DTDVerifyResponse) -> Unit,
    private val receipt: String,
    private val signature: String,
    private val publicKey: String,
) : () -> Unit {
    override fun invoke() {
        // Before initialization the callback still receives ReceiptInternalError, so waiting
        // callers are not left hanging.
        if (client.service == null) {
            Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!", null)
            callback(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
            return
        }
        val data = ReceiptData(
            receipt = receipt,
            signature = signature,
            publicKey = publicKey,
        )
        // Reads the service again with a safe call; if it is null by now or returns null, the
        // callback is never invoked.
        val response = client.service?.receiveReceiptStatus(data)
        if (response != null) {
            callback(response)
        }
    }
}
