/*
 * Stateless outcome for an identification response whose data could not be read.
 */
package app.backend

internal object BackendUserDataReadError : BackendSummary()
