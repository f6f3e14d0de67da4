/*
 * Sealed base type that the backend result objects and classes extend.
 */
package app.backend

sealed class BackendResult
