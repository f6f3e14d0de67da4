/*
 * Marks a column read as an integer, where only 1 means true.
 */
package app.value

object BooleanColumn : ColumnType()
