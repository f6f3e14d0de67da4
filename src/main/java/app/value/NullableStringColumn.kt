/*
 * Marks a column read as a String, with SQL NULL kept as null.
 */
package app.value

object NullableStringColumn : ColumnType()
