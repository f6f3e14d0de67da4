/*
 * Action that clears the report data and then starts an experiment search without a triggering
 * event.
 */
package abtest

internal class ClearExperimentStateAction(
    private val manager: ExperimentProcessor
) : () -> Unit {
    override fun invoke() {
        manager.updateReportData(null)
        manager.searchOnEvent(
            eventObject = null
        )
    }
}
