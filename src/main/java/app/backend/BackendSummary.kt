/*
 * Sealed root of the identification outcomes, so a when over it can be exhaustive.
 */
package app.backend

sealed class BackendSummary
