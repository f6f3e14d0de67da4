/*
 * Declares the backend calls, each taking an app key and a request context: verification, sending
 * a report that yields a DeviceSession, and fetching a result, a config, a backend config, a
 * summary and data.
 */
package app.backend

import app.config.ConfigResponse
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import org.json.JSONException

interface BackendService {
    fun verify(appKey: String, request: RequestContext): DTDVerifyResponse
    fun sendReport(appKey: String, request: RequestContext, id: String): DeviceSession
    fun fetchResult(appKey: String, request: RequestContext): BackendResult
    /**
     * The annotation makes Java callers handle JSONException; Kotlin callers are not forced to.
     */
    @Throws(JSONException::class)
    fun fetchConfig(appKey: String, request: RequestContext): ConfigResponse
    fun fetchBackendConfig(appKey: String, request: RequestContext): BackendConfig
    fun fetchSummary(appKey: String, request: RequestContext): BackendSummary
    fun fetchData(appKey: String, request: RequestContext): BackendData
}
