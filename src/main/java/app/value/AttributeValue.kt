package app.value

/**
 * Closed set of typed attribute values, each wrapping one primitive, string or nullable form; as
 * data classes, instances compare and hash by their wrapped value.
 */
sealed class AttributeValue {
    data class IntValue(val anInt: Int) : AttributeValue()
    data class LongValue(val aLong: Long) : AttributeValue()
    data class DoubleValue(@JvmField var aDouble: Double) : AttributeValue()
    data class StringValue(val string: String) : AttributeValue()
    data class BooleanValue(val aBoolean: Boolean) : AttributeValue()

    data class IntOrNullValue(@JvmField var anInt: Int?) : AttributeValue()
    data class LongOrNullValue(val aLong: Long?) : AttributeValue()
    data class DoubleOrNullValue(@JvmField var aDouble: Double?) : AttributeValue()
    data class StringOrNullValue(val string: String?) : AttributeValue()
}
