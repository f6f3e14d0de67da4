/*
 * Declares lookups by string key for a result, data, a summary and a backend config; each may
 * return null.
 */
package app.backend

import com.eltenix.analytics.internal.backend.BackendConfig

interface BackendLookup {
    fun findResult(key: String): BackendResult?
    fun findData(key: String): BackendData?
    fun findSummary(key: String): BackendSummary?
    fun findBackendConfig(key: String): BackendConfig?
}
