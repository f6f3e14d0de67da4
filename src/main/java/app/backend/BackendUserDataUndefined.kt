/*
 * Stateless identification outcome that carries no data.
 */
package app.backend

internal object BackendUserDataUndefined : BackendSummary()
