/*
 * Sealed tag that tells readParams which cursor getter to use for a column.
 */
package app.value

sealed class ColumnType
