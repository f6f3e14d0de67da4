/*
 * Catch-all summary that fetchSummary returns for variants without their own branch.
 */
package app.backend

internal object BackendResponse : BackendSummary()
