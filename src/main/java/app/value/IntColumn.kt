/*
 * Marks a column read with getInt into an IntValue.
 */
package app.value

object IntColumn : ColumnType()
