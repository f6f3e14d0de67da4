/*
 * Marks a column read with getLong into a LongValue.
 */
package app.value

object LongColumn : ColumnType()
