/*
 * Immutable pair of an experiment id and a group string, compared by value.
 */
package app.backend

data class InvolvedExperiment(val id: Long, val group: String)
