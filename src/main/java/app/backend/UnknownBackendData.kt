/*
 * Stateless singleton subtype of BackendData with no fields of its own.
 */
package app.backend

object UnknownBackendData : BackendData()
