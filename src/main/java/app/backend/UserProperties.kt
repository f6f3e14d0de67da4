/*
 * Mutable holder for an optional country string; unlike its neighbours it is not a BackendSummary.
 */
package app.backend

internal data class UserProperties(
    var country: String? = null
)
