/*
 * Marks a column read with getString into a StringValue.
 */
package app.value

object StringColumn : ColumnType()
