/*
 * Copies each EventParam into ContentValues under its name, picking the put overload by the
 * AttributeValue subtype, and returns the same object so calls can be chained.
 */
package app.value

import android.content.ContentValues
import com.eltenix.analytics.internal.storage.EventParam

fun ContentValues.putParams(params: List<EventParam>): ContentValues {
    params.forEach {
        // Nullable variants pass their value on as is, so a null becomes a NULL column, and a
        // repeated name keeps the last value put.
        when(val value = it.value) {
            is AttributeValue.IntValue -> {
                put(it.name, value.anInt)
            }

            is AttributeValue.LongValue -> {
                put(it.name, value.aLong)
            }

            is AttributeValue.DoubleValue -> {
                put(it.name, value.aDouble)
            }

            is AttributeValue.BooleanValue -> {
                put(it.name, value.aBoolean)
            }

            is AttributeValue.StringValue -> {
                put(it.name, value.string)
            }

            is AttributeValue.DoubleOrNullValue -> {
                put(it.name, value.aDouble)
            }

            is AttributeValue.LongOrNullValue -> {
                put(it.name, value.aLong)
            }

            is AttributeValue.IntOrNullValue -> {
                put(it.name, value.anInt)
            }

            is AttributeValue.StringOrNullValue -> {
                put(it.name, value.string)
            }
        }
    }
    return this
}
