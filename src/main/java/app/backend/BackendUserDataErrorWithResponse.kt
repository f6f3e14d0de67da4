/*
 * Carries the status code and message of an identification error response.
 */
package app.backend

internal data class BackendUserDataErrorWithResponse(
    val response: Int, 
    val message: String?
) : BackendSummary()
