/*
 * Subtype of BackendSummary carrying user identifications and user data, compared by value.
 */
package app.backend

data class SummaryBackendData(
    val userIdentifications: UserIdentifications,
    val userData: UserData
) : BackendSummary()
