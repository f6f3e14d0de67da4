/*
 * Marks a column read as a Long, with SQL NULL kept as null.
 */
package app.value

object NullableLongColumn : ColumnType()
