/*
 * Wraps a JSON string and extra headers as request content, exposing the body as bytes and two
 * header maps. Both maps put a JSON Content-type first and then copy the given headers in order. A
 * given header with the exact key Content-type therefore overwrites that value but keeps the first
 * position. The Base64 map encodes the values of four named headers and passes all other values
 * through unchanged.
 */
package app.backend

import android.util.Base64
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.IRequestContent
import java.io.UnsupportedEncodingException

class JsonRequestContent internal constructor(private val json: String, private val headers: Map<String, String>) :
    IRequestContent {
    /**
     * Header names whose values getBase64Headers encodes; matching is exact and case-sensitive.
     */
    private val encodedHeaderKeys = listOf("DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId")

    override val isEmpty: Boolean
        get() = json.isEmpty()
    override val header: Map<String, String>
        get() {
            val headers = LinkedHashMap<String, String>()
            headers["Content-type"] = "application/json"
            headers.putAll(this.headers)
            return headers
        }

    override fun getBase64Headers(): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        result["Content-type"] = "application/json"
        this.headers.entries.forEach {
            val headerValue = if (it.key in encodedHeaderKeys) {
                try {
                    // Base64.DEFAULT wraps long output with newlines, so they are removed to keep
                    // the header value on one line.
                    Base64.encodeToString(it.value.toByteArray(), Base64.DEFAULT).replace("\n", "")
                } catch (e: UnsupportedEncodingException) {
                    Logger.error("", e)
                    null
                } ?: run {
                    Logger.error("Can't encode header to base64 string [${it.value}]")
                    it.value
                }
            } else {
                it.value
            }
            result[it.key] = headerValue
        }
        return result
    }

    override fun getContent(): ByteArray {
        return json.toByteArray()
    }
}
