/*
 * Mutable BackendResult holding a session id, experiment items and optional device data.
 */
package app.backend

import lookup.ExperimentItem

class SuccessResult : BackendResult() {
    var sessionId: Long = 0
    var sessions: List<ExperimentItem> = emptyList()
    var deviceData: DeviceData? = null
}
