/*
 * Subtype of BackendData holding a mutable list of involved experiments, empty until assigned.
 */
package app.backend

class ExperimentsData : BackendData() {
    var involvedExperiments: List<InvolvedExperiment> = emptyList()
}
