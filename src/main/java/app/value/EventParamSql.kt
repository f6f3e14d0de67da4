/*
 * Turns EventParam lists into SQL selection text with ? arguments, and reads cursor rows back into
 * EventParam lists. appendSelection is where a WHERE clause is built: callers pass the same
 * StringBuilder and argument list for each param, clauses are joined with " and ", and numeric
 * values are passed on to appendClause. readParams walks a list of SelectParameter in order and
 * picks a cursor getter from each column's ColumnType.
 */
package app.value

import android.database.Cursor
import com.eltenix.analytics.internal.storage.EventParam

class EventParamSql {

    /**
     * Every member sits in the companion, so callers use them through EventParamSql directly.
     */
    companion object Converter {

        /**
         * Appends name plus operator symbol and binds the value as text, for the Int, Long and
         * Double values appendSelection sends here. Example: with an empty builder, level
         * IntValue(3) and JEST_ONE give "level=?" and ["3"]; then sessionId LongValue(42) with
         * EXCEPT_ONE gives "level=? and sessionId!=?" and ["3", "42"].
         */
        fun appendClause(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            operator: SqlOperator
        ) {
            if (selectionBuilder.isNotEmpty()) {
                selectionBuilder.append(" and ")
            }
            selectionBuilder.append(param.name + operator.symbol)

            when (val value = param.value) {
                is AttributeValue.IntValue -> {
                    selectionArgsList.add(value.anInt.toString())
                }
                is AttributeValue.LongValue -> {
                    selectionArgsList.add(value.aLong.toString())
                }
                is AttributeValue.DoubleValue -> {
                    selectionArgsList.add(value.aDouble.toString())
                }
                else -> { }
            }
        }

        /**
         * Appends one condition per supported param; DoubleOrNull, LongOrNull and IntOrNull values
         * reach the else branch and add nothing. The builder and the list must stay in step,
         * because the nth ? binds the nth argument.
         */
        fun appendSelection(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            operator: SqlOperator
        ) {
            when (val value = param.value) {
                is AttributeValue.IntValue -> {
                    appendClause(param, selectionBuilder, selectionArgsList, operator)
                }

                is AttributeValue.LongValue -> {
                    appendClause(param, selectionBuilder, selectionArgsList, operator)
                }

                is AttributeValue.DoubleValue -> {
                    appendClause(param, selectionBuilder, selectionArgsList, operator)
                }

                is AttributeValue.BooleanValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    selectionBuilder.append(param.name + operator.symbol)
                    // Booleans are stored as INTEGER 0 or 1, matching putParams, so true binds
                    // "1".
                    selectionArgsList.add(if (value.aBoolean) "1" else "0")
                }

                is AttributeValue.StringOrNullValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }

                    // A null value is matched with IS NULL or IS NOT NULL, which take no arg.
                    if (value.string == null) {
                        // JEST_ONE gives IS NULL and EXCEPT_ONE gives IS NOT NULL, for example
                        // "userId IS NULL".
                        selectionBuilder.append(param.name + if (operator == SqlOperator.JEST_ONE) " IS NULL" else " IS NOT NULL")
                        return
                    }

                    // Only the first string parameter is matched with LIKE
                    if (!selectionBuilder.contains("LIKE"))
                        // The check scans the whole builder text, so the first string uses LIKE
                        // whatever the operator is, and later strings use the operator symbol. The
                        // value is bound unchanged, so any % or _ in it act as wildcards.
                        selectionBuilder.append(param.name + " LIKE ?")
                    else
                        selectionBuilder.append(param.name + operator.symbol)
                    selectionArgsList.add(value.string)
                }

                is AttributeValue.StringValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }

                    // Same LIKE rule as above. Example: after "level=?", userId "abc" gives
                    // "level=? and userId LIKE ?", and a second string code with EXCEPT_ONE then
                    // adds " and code!=?".
                    if (!selectionBuilder.contains("LIKE"))
                        selectionBuilder.append(param.name + " LIKE ?")
                    else
                        selectionBuilder.append(param.name + operator.symbol)

                    selectionArgsList.add(value.string)
                }

                else -> Unit
            }
        }

        /**
         * Returns one EventParam per SelectParameter, in the given order, from the row the cursor
         * is on; the caller must position the cursor first. The when must cover every ColumnType
         * subtype, so adding a subtype needs a branch here.
         */
        fun readParams(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            return buildList {
                columns.forEach { column ->
                    val name = column.columnName
                    val param = when (column.columnType) {
                        is IntColumn -> {
                            val value = cursor.getInt(cursor.getColumnIndex(name))
                            EventParam(name, AttributeValue.IntValue(value))
                        }
                        is LongColumn -> {
                            val value = cursor.getLong(cursor.getColumnIndex(name))
                            EventParam(name, AttributeValue.LongValue(value))
                        }
                        is BooleanColumn -> {
                            val rawValue = cursor.getInt(cursor.getColumnIndex(name))
                            // Any stored number other than 1 gives false; for example, 2 reads as
                            // false.
                            val value = rawValue == 1
                            EventParam(name, AttributeValue.BooleanValue(value))
                        }
                        is StringColumn -> {
                            val value = cursor.getString(cursor.getColumnIndex(name))
                            EventParam(name, AttributeValue.StringValue(value))
                        }
                        is NullableLongColumn -> {
                            val columnIndex = cursor.getColumnIndex(name)
                            // isNull is checked first, so a NULL cell yields null rather than
                            // whatever getLong returns for it.
                            val value: Long? = if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex)
                            }
                            EventParam(name, AttributeValue.LongOrNullValue(value))
                        }
                        is NullableStringColumn -> {
                            val columnIndex = cursor.getColumnIndex(name)
                            // The same NULL check gives StringOrNullValue(null) for a NULL cell.
                            val value: String? = if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getString(columnIndex)
                            }
                            EventParam(name, AttributeValue.StringOrNullValue(value))
                        }
                    }
                    add(param)
                }
            }
        }
    }
}
