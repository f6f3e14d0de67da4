/*
 * Sends one HTTP request over HttpURLConnection and turns each outcome into a Response variant
 * instead of throwing. send() builds the URL from the provider, sets timeouts, writes the body for
 * POST, connects and sorts the status code. The URL is kept in a field so log messages can print
 * it. Status 422 maps to a do-not-retry result, any status other than 200 or 202 maps to an error
 * carrying the log text, and a success body is read whole as UTF-8 text. Once a connection exists,
 * the finally block closes its streams and disconnects on every path.
 */
package net.rentarex.http

import network.RequestMethod
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.IRequestContent
import com.eltenix.analytics.internal.network.Response
import com.eltenix.analytics.internal.utils.JsonPretty
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpRequest(val urlBuilder: UrlProvider, val method: RequestMethod, val content: IRequestContent,
                  private val identifier: String) : IRequest {

    private var url: URL? = null

    override fun send(): Response {
        // A failure while building or opening the URL returns a read error, and a connection that
        // is not an HttpURLConnection gives ResponseConnectionNull.
        val con = try {
            url = urlBuilder.toUrl()
            url!!.openConnection() as? HttpURLConnection
        } catch (e: Exception) {
            Logger.error(buildLogMessage(method, content))
            return Response.ResponseDataReadError(e.message)
        } ?: return Response.ResponseConnectionNull

        return try {
            con.readTimeout = 10000
            con.connectTimeout = 60000
            if (method == RequestMethod.POST) {
                con.requestMethod = "POST"
                writeBody(con)
            } else {
                con.requestMethod = "GET"
            }
            con.connect()
            val responseNumber: Int
            when {
                // 422 is tested first so that it is never reported as a generic error.
                con.responseCode == 422 -> {
                    responseNumber = con.responseCode
                    Response.DoNotRetryIdentification(
                        responseNumber)
                }
                con.responseCode != HttpURLConnection.HTTP_OK && con.responseCode != HttpURLConnection.HTTP_ACCEPTED -> {
                    responseNumber = con.responseCode
                    Response.ResponseError(
                        responseNumber,
                        con.responseMessage,
                        buildLogMessage(method, content)
                    )
                }
                else -> {
                    con.inputStream?.let {
                        Logger.debug(buildLogMessage(method, content))
                        readResponse(it)
                    } ?: Response.ResponseInputNull
                }
            }
        } catch (e: Exception) {
            Logger.error(buildLogMessage(method, content))
            con.disconnect()
            Response.ResponseDataReadError(e.message)
        } finally {
            closeStreamsQuietly(con)
            con.disconnect()
        }

    }

    @Throws(IOException::class)
    private fun closeStreams(con: HttpURLConnection) {
        // For status 400 or above the body sits on the error stream, and getInputStream would
        // throw there, so the stream to close is picked by status.
        if (con.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            con.errorStream?.close()
        } else {
            con.inputStream?.close()
        }
    }

    private fun closeStreamsQuietly(con: HttpURLConnection) {
        try {
            closeStreams(con)
        } catch (ignore: Exception) {
        }
    }

    /**
     * The entry lists method, URL, plain and encoded headers, an optional content UUID and the
     * pretty-printed body; the URL prints as null if toUrl() failed on the first send.
     */
    private fun buildLogMessage(method: RequestMethod, content: IRequestContent): String {
        val headersString =
            content.header.map { (k, v) -> "\t\t$k: $v" }
                .joinToString(separator = ",\n")
        val encodedHeaders = content.base64Headers.map { (k, v) -> "\t\t$k: $v" }
            .joinToString(separator = ",\n")
        val uuidLine = if (identifier.isNotEmpty()) " Content UUID: $identifier\n" else ""
        return "[Network Module] \n Method: ${method.name}\n URL: $url\n Headers: \n" +
                "$headersString\n EncodedHeaders: \n" +
                "$encodedHeaders\n" + "$uuidLine Content: ${JsonPretty.toPrettyJson(content.content.toString(Charsets.UTF_8))}\n"
    }

    @Throws(IOException::class)
    private fun writeBody(con: HttpURLConnection) {
        // Empty content sends no body and sets no encoded headers, leaving doOutput off.
        if (content.isEmpty()) return
        val base64Headers = content.base64Headers
        for (key in base64Headers.keys) {
            con.setRequestProperty(key, base64Headers[key])
        }
        con.doOutput = true
        val os = con.outputStream
        os.write(content.content)
        os.flush()
        os.close()
    }

    private fun readResponse(inputStream: InputStream): Response {
        try {
            val buff = ByteArray(4096)
            var dataSize: Int
            val stream = ByteArrayOutputStream()
            // The body is copied in 4 KB chunks until read returns -1 at end of stream.
            while (inputStream.read(buff).also { dataSize = it } > 0) {
                stream.write(buff, 0, dataSize)
            }
            val dataBuffer = stream.toByteArray()
            return Response.ResponseResult(String(dataBuffer, Charsets.UTF_8))
        } catch (e: IOException) {
            return Response.ResponseDataReadError(e.message)
        }
    }

}
