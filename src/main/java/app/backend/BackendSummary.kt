package app.backend

/**
 * Sealed, so a when over identification outcomes can be exhaustive.
 */
internal sealed class BackendSummary
