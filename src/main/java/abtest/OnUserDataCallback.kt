/*
 * Fills in the device's app version when the incoming user data has none, stores the data as
 * report data, and searches for an experiment if no marker is cached.
 */
package abtest

import app.backend.UserData

internal class OnUserDataCallback(
    private val manager: ExperimentProcessor
) : (UserData) -> Unit {
    override fun invoke(userData: UserData) {
        userData.appVersion = userData.appVersion ?: manager.deviceInfo.getAppData().appVersion

        manager.updateReportData(
            userData
        )

        if (manager.involvedExperiments.tryLoadExperimentMarker() == null) {
            manager.searchOnEvent(eventObject = null)
        }
    }
}
