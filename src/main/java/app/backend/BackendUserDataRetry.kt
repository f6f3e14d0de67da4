/*
 * Identification outcome that carries a single retryAfter value as a Long.
 */
package app.backend

internal data class BackendUserDataRetry(val retryAfter: Long) : BackendSummary()
