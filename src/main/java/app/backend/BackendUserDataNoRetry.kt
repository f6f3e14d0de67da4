/*
 * Stateless outcome that fetchSummary returns when the network layer signals not to retry.
 */
package app.backend

internal object BackendUserDataNoRetry : BackendSummary()
