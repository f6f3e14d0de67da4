/*
 * Stateless singleton BackendResult case; every reference is one instance.
 */
package app.backend

object NoResult : BackendResult()
