/*
 * Data class pairing a mutable key with a map of named values of any type.
 */
package app.backend

data class Parameter(var key: String, var values: Map<String, Any>)
