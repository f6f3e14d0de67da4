/*
 * Pairs a column name with the ColumnType that readParams uses to read it.
 */
package app.value

data class SelectParameter(val columnName: String, val columnType: ColumnType)
