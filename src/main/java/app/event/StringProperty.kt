/*
 * Wraps a single mutable string property value, with equality and hashing based only on that
 * value; toString labels it PeopleParameterString.
 */
package app.event

class StringProperty(var value: String) : ParameterValue() {
    override fun toString(): String = buildString {
        append("PeopleParameterString(")
        append("value=").append(value)
        append(')')
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StringProperty) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
