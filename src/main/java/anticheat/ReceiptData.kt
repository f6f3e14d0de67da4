/*
 * Holds one purchase receipt, its signature and public key, with a platform defaulting to android.
 */
package anticheat

internal data class ReceiptData(
    val platform: String = "android",
    val receipt: String = "",
    val signature: String = "",
    val publicKey: String = "",
) {
    override fun toString(): String =
        "Receipt(platform=$platform, receipt=$receipt, signature=$signature, publicKey=$publicKey)"
}
