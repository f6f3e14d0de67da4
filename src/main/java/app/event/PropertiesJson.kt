/*
 * Converts a map of typed property values to and from a JSON array of single-key objects, with one
 * object such as {"age":30} per map entry. fromJson picks the property type from each JSON value's
 * runtime type and treats the gender key specially. It sends integer values through putNumber,
 * which stores them as LongProperty.
 */
@file:JvmName("PropertiesJson")

package app.event

import com.eltenix.analytics.external.people.DTDGender
import org.json.JSONArray
import org.json.JSONObject

fun Map<String, ParameterValue>.toJson(): String {
    val attributesArray =
        JSONArray()
    // Entries are written in the map's iteration order, and an empty map gives "[]".
    forEach { (key, value) ->
        when (value) {
            is StringProperty -> {
                attributesArray.put(JSONObject().accumulate(key, value.value))
            }
            is LongProperty -> {
                attributesArray.put(JSONObject().accumulate(key, value.value))
            }
            is GenderProperty -> {
                attributesArray.put(JSONObject().accumulate(key, value.value))
            }
            is BooleanProperty -> {
                attributesArray.put(JSONObject().accumulate(key, value.value))
            }
            is DoubleProperty -> {
                attributesArray.put(JSONObject().accumulate(key, value.value))
            }

            is NullProperty -> {
                // Written as an explicit JSON null so the key is kept and fromJson reads it back
                // as NullProperty.
                attributesArray.put(JSONObject().accumulate(key, JSONObject.NULL))
            }
        }
    }
    return attributesArray.toString()
}

fun fromJson(json: String): MutableMap<String, ParameterValue> {
    // Empty text and an empty array both return an empty map without parsing. Any other text must
    // be a JSON array of objects, or JSONArray or the cast below throws.
    if (json == "" || json == "[]") return mutableMapOf()
    val mapFromJson = mutableMapOf<String, ParameterValue>()
    val arraySources = JSONArray(json)
    val size = arraySources.length()
    for (i in 0 until size) {
        val keysArray = arraySources.get(i) as JSONObject
        // A later object overwrites an earlier one with the same key. Values of any type not
        // matched below, such as nested objects or arrays, are skipped.
        keysArray.keys().forEach { key ->
            when {
                keysArray.isNull(key) -> mapFromJson[key] = NullProperty()
                keysArray[key] is Double -> {
                    mapFromJson[key] = DoubleProperty(keysArray.getDouble(key))
                }
                // Long and Int values both become LongProperty through putNumber; for example, 30
                // parses as an Int and is stored as LongProperty(30).
                keysArray[key] is Long -> {
                    putNumber(key, keysArray.getLong(key), mapFromJson)
                }
                keysArray[key] is Boolean -> {
                    // For cheater and for every other key alike, the result is a BooleanProperty
                    // holding the stored value.
                    if (key == "cheater") {
                        when {
                            !keysArray.getBoolean(key) -> mapFromJson[key] = BooleanProperty(false)
                            else -> mapFromJson[key] = BooleanProperty(true)
                        }
                    } else {
                        mapFromJson[key] =
                            BooleanProperty(keysArray.getBoolean(key))
                    }
                }
                keysArray[key] is String -> {
                    // "gender" holds the name of a DTDGender value
                    if (key == "gender") {
                        val valueString = keysArray[key] as String
                        if (valueString == DTDGender.Unknown.name) {
                            mapFromJson[key] = GenderProperty(DTDGender.Unknown)
                        }
                        if (valueString == DTDGender.Male.name) {
                            mapFromJson[key] = GenderProperty(DTDGender.Male)
                        }
                        if (valueString == DTDGender.Female.name) {
                            mapFromJson[key] = GenderProperty(DTDGender.Female)
                        }
                    } else {
                        mapFromJson[key] = StringProperty(keysArray.getString(key))
                    }
                }
                keysArray[key] is Int -> {
                    putNumber(key, keysArray.getInt(key), mapFromJson)
                }
            }
        }
    }
    return mapFromJson
}

/**
 * Both branches store value.toLong() as a LongProperty, which drops any fraction, and a non-Number
 * throws a plain Exception.
 */
fun putNumber(key: String, value: Any, param: MutableMap<String, ParameterValue>) {
    when (key) {
        "age" -> {
            if (value is Number) {
                val longValue = value.toLong()
                param[key] = LongProperty(longValue)
            } else {
                throw Exception("not a number")
            }
        }
        else -> {
            if (value is Number) {
                val longValue = value.toLong()
                param[key] = LongProperty(longValue)
            } else {
                throw Exception("not a number")
            }
        }
    }
}
