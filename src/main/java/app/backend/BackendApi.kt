/*
 * Sends POST requests to a backend and turns each Response variant into a typed result for the
 * caller. Every public method follows the same path: join baseUrl with an endpoint path, add the
 * appId query parameter, and set a body that contentFactory builds from the context's summary and
 * isNewUser flag. It then builds the request, sends it and branches on the response type.
 * Successful bodies go to jsonParser, except the messaging config and payment verification, which
 * are parsed inline with org.json. The class keeps no mutable state beyond its three injected
 * collaborators, so its calls need no particular order.
 */
package app.backend

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.Response
import e.ContentFactory
import x.MessagingConfig
import x.PushButton
import x.PushCategory
import org.json.JSONException
import org.json.JSONObject

internal class BackendApi(
    private val network: INetwork,
    private val contentFactory: ContentFactory,
    private val jsonParser: BackendLookup
) : BackendService {

    /**
     * Only a ResponseResult counts as Sent; every other variant, including ones not named here,
     * yields Failed. reportUuid is attached as the request identifier and repeated in the log
     * lines, so a failed report can be matched to its request.
     */
    override fun sendReport(appId: String, message: RequestContext, reportUuid: String): DeviceSession {
        val url = "${baseUrl()}/v2/analytics/report"
        val builder = network.post(url)
        builder.setQueryParam("appId", appId)
        builder.setContent(contentFactory.create(message.summary, message.isNewUser))
        builder.setRequestIdentifier(reportUuid)
        val request = builder.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> DeviceSession.Sent
            is Response.ResponseError -> {
                Logger.error(response.failedPackage)
                Logger.error("Failed to send Report [$reportUuid] with status code: ${response.responseCode} ${response.responseMessage}", null)
                DeviceSession.Failed
            }
            is Response.ResponseDataReadError -> {
                Logger.error("Report [$reportUuid] submission failed: ${response.message}")
                DeviceSession.Failed
            }
            else -> {
                // Variants without their own branch fail without logging anything.
                DeviceSession.Failed
            }
        }
    }

    /**
     * Read errors, a null connection, a do-not-retry signal and error responses all give NoResult,
     * and only error responses are logged. Any remaining variant gives FailedResult, so callers
     * can tell the two outcomes apart.
     */
    override fun fetchResult(appId: String, message: RequestContext): BackendResult {
        val url = "${baseUrl()}/v2/remoteconfig/experiments"
        val builder = network.post(url)
        builder.setQueryParam("appId", appId)
        builder.setContent(contentFactory.create(message.summary, message.isNewUser))
        val request = builder.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> jsonParser.findResult(response.result)
            is Response.DoNotRetryIdentification -> NoResult
            is Response.ResponseDataReadError -> {
                NoResult
            }
            is Response.ResponseConnectionNull -> NoResult
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}", null)
                NoResult
            }
            else -> {
                FailedResult
            }
        }
    }

    /**
     * Nothing here catches parse failures: a missing key, a wrong type or a non-object button
     * propagates to the caller, and categories parsed before the failure are lost with the local
     * config. Any non-success response returns an empty MessagingConfig instead.
     */
    @Throws(JSONException::class)
    override fun fetchConfig(appId: String, message: RequestContext): MessagingConfig {
        val url = "${baseUrl()}/v2/messaging/config"
        val builder = network.post(url)
        builder.setQueryParam("appId", appId)
        builder.setContent(contentFactory.create(message.summary, message.isNewUser))
        val request = builder.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> {
                val messagingConfig = MessagingConfig()
                val jsonObj = JSONObject(response.result)
                // Expected shape is pushCategories holding version and a categories array, where
                // each category has id and a buttons array of objects with id, activationMode and
                // text; every key is required.
                val jsonItems = jsonObj.getJSONObject("pushCategories")
                val version = jsonItems.getLong("version")
                val categories = jsonItems.getJSONArray("categories")
                for (i in 0 until categories.length()) {
                    val item: JSONObject = categories.getJSONObject(i)

                    val id = item.getString("id")

                    val buttons = mutableListOf<PushButton>()
                    val buttonsJsonArray = item.getJSONArray("buttons")
                    for (j in 0 until buttonsJsonArray.length()) {
                        // The cast throws ClassCastException rather than JSONException if an
                        // element is not a JSON object.
                        val itemButton: JSONObject = buttonsJsonArray.get(j) as JSONObject
                        val buttonId = itemButton.getString("id")
                        val activationMode = itemButton.getString("activationMode")
                        val text = itemButton.getString("text")
                        buttons.add(
                            PushButton(
                                id = buttonId,
                                activationMode = activationMode,
                                text = text
                            )
                        )
                    }
                    // Each category keeps its buttons in array order; a category with an empty
                    // buttons array is still added.
                    messagingConfig.categories.add(PushCategory(id = id, buttons = buttons))
                }
                messagingConfig
            }
            else -> {
                MessagingConfig()
            }
        }
    }

    /**
     * with makes the response the receiver, so result, responseCode and responseMessage below are
     * its properties. Read errors, a null connection and error responses map to
     * ConfigNoConnection; any other variant, DoNotRetryIdentification included, falls to
     * ConfigErr.
     */
    override fun fetchBackendConfig(appId: String, message: RequestContext): BackendConfig {
        val builder = network.post(buildString { append(baseUrl()); append("/v2/analytics/config") })
        builder.setQueryParam("appId", appId)
        builder.setContent(contentFactory.create(message.summary, message.isNewUser))
        return with(builder.build().send()) {
            when (this) {
                is Response.ResponseResult -> jsonParser.findBackendConfig(result)
                is Response.ResponseDataReadError -> ConfigNoConnection
                is Response.ResponseConnectionNull -> ConfigNoConnection
                is Response.ResponseError -> {
                    Logger.error("$responseCode $responseMessage", null)
                    ConfigNoConnection
                }

                else -> ConfigErr
            }
        }
    }

    /**
     * Unlike the other fetches, error responses are not logged but returned with their code and
     * message. ResponseConnectionNull has no branch here, so it ends in the catch-all
     * BackendResponse.
     */
    override fun fetchSummary(appId: String, message: RequestContext): BackendSummary {
        val builder = network.post(buildString { append(baseUrl()); append("/v2/analytics/identification") })
        builder.setQueryParam("appId", appId)
        builder.setContent(contentFactory.create(message.summary, message.isNewUser))
        return with(builder.build().send()) {
            when (this) {
                is Response.ResponseResult -> jsonParser.findSummary(result)
                is Response.DoNotRetryIdentification -> {
                    BackendUserDataNoRetry
                }

                is Response.ResponseDataReadError -> {
                    BackendUserDataReadError
                }

                is Response.ResponseError -> {
                    BackendUserDataErrorWithResponse(
                        response = responseCode,
                        message = responseMessage
                    )
                }

                else -> BackendResponse
            }
        }
    }

    /**
     * Read errors, a null connection and error responses give UnknownBackendData; any other
     * variant gives EmptyBackendData.
     */
    override fun fetchData(appId: String, message: RequestContext): BackendData {
        val url = "${baseUrl()}/v2/remoteconfig/offer"
        val builder = network.post(url)
        builder.setQueryParam("appId", appId)
        builder.setContent(contentFactory.create(message.summary, message.isNewUser))
        val request = builder.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> jsonParser.findData(response.result)
            is Response.ResponseDataReadError -> {
                UnknownBackendData
            }
            is Response.ResponseConnectionNull -> UnknownBackendData
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}", null)
                UnknownBackendData
            }
            else -> {
                EmptyBackendData
            }
        }
    }

    /**
     * The try covers sending and parsing but not building the request, so an exception from send
     * or a malformed body ends as ReceiptInternalError.
     */
    override fun verify(appId: String, message: RequestContext): DTDVerifyResponse {
        val url = "${baseUrl()}/v2/verify/payment"
        val builder = network.post(url)
        builder.setQueryParam("appId", appId)
        builder.setContent(contentFactory.create(message.summary, message.isNewUser))
        val request = builder.build()
        try {
            val responseVerificationResponseBuilder = request.send()
            if (responseVerificationResponseBuilder is Response.ResponseResult) {
                val returnMessage = responseVerificationResponseBuilder.result

                val jsonObj = JSONObject(returnMessage)

                // getLong throws when status is absent or not numeric, which the catch below turns
                // into ReceiptInternalError.
                val statusCode = jsonObj.getLong("status")
                // isNull is true for a missing key as well as a JSON null, so both become an empty
                // string rather than null.
                val verificationResult =
                    if (jsonObj.isNull("verificationResult"))
                        ""
                    else
                        jsonObj.getString("verificationResult")

                val result: DTDVerifyResponse = DTDVerifyResponse(
                    when (statusCode) {
                        0L -> DTDReceiptStatus.ReceiptValid
                        1L -> DTDReceiptStatus.ReceiptNotValid
                        2L -> DTDReceiptStatus.ReceiptServerError
                        else -> DTDReceiptStatus.ReceiptServerError
                    },
                    verificationResult
                )

                Logger.info("[Backend Module] Receipt verification result: \n\t$result", null)

                return result
            } else if (responseVerificationResponseBuilder is Response.ResponseError) {
                // An error response counts as a server-side failure and carries no verification
                // text; every other non-result variant is reported as an internal error.
                Logger.error("[Backend Module] Failed to send receipt, status code: ${responseVerificationResponseBuilder.responseCode}", null)
                return DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
            } else {
                Logger.error("[Backend Module] Failed to send receipt")
                return DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
            }

        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
            return DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
    }

    /**
     * Every endpoint method prefixes its path with this value, so it sets the host for all seven
     * requests; as written it returns the same fixed string on each call.
     */
    fun baseUrl(): String {
        var url = ""
        if (url.isNotEmpty()) {
            return url
        } else {
            url = "https://statgw.eltenix.com"
        }

        if (url.isNotEmpty()) {
            url += ""
        }

        return url
    }
}
