/*
 * Stores one user's property card as a database model: the typed properties map is written as a
 * JSON string, alongside the list of changed keys and the updated and cleared flags. toList turns
 * the card into named column values, and getModelColumnsTypes describes the matching columns.
 * updateData merges incoming column values back into the fields. Equality, hashing and toString
 * cover every field, including idKey and the in-memory properties map.
 */
package app.event

import app.value.AttributeValue
import app.value.BooleanColumn
import app.value.ColumnDefinition
import app.value.LongColumn
import app.value.StringColumn
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import org.json.JSONArray

/**
 * json and properties are separate fields: toList serializes properties for the json column, while
 * updateData sets only json and does not rebuild properties.
 */
class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties: MutableMap<String, ParameterValue> = mutableMapOf(),
    var changedKeys: MutableList<String> = mutableListOf(),
    var updated: Boolean = false,
    var cleared: Boolean = false,
) : DbModel() {
    class Columns {
        /**
         * The columns start with _id, and toList emits the other five names in the same order
         * without _id.
         */
        fun columns(): List<ColumnDefinition> {
            return listOf(
                ColumnDefinition("_id", LongColumn),
                ColumnDefinition("userId", LongColumn),
                ColumnDefinition("json", StringColumn),
                ColumnDefinition("changedKeys", StringColumn),
                ColumnDefinition("updated", BooleanColumn),
                ColumnDefinition("cleared", BooleanColumn),
            )
        }
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> {
        return COLUMNS.columns()
    }

    override fun toList(): List<EventParam> {
        return buildList {
            add(EventParam("userId", AttributeValue.LongValue(userId)))
            // The json column comes from properties.toJson(), not from the json field; for
            // example, a map holding age=LongProperty(30) gives [{"age":30}].
            add(EventParam("json", AttributeValue.StringValue(properties.toJson())))
            add(
                EventParam(
                    "changedKeys",
                    AttributeValue.StringValue(
                        JSONArray().apply {
                            changedKeys.forEach {
                                put(it)
                            }
                        }.toString()
                    )
                )
            )
            add(
                EventParam(
                    "updated",
                    AttributeValue.BooleanValue(updated)
                )
            )
            add(
                EventParam(
                    "cleared",
                    AttributeValue.BooleanValue(cleared)
                )
            )
        }
    }

    override fun updateData(
        eventParams: List<EventParam>,
    ) {
        // добавим значения новых полей в старые
        val currentParams = toList()
        eventParams.forEach { param ->
            currentParams.find { currentParam ->
                currentParam.name == param.name && currentParam.value != param.value
            }?.apply {
                // Replaces the value inside the freshly built list only; the card's fields change
                // in the reads below.
                value = param.value
            }
        }

        // пересоберем состояние из результата
        currentParams.containsName("userId")?.apply {
            // Each read casts to the AttributeValue subtype that toList uses for that name, so an
            // incoming value of another subtype throws ClassCastException.
            userId = (value as AttributeValue.LongValue).aLong
        }
        currentParams.containsName("json")?.apply {
            json = (value as AttributeValue.StringValue).string
        }

        currentParams.containsName("changedKeys")?.apply {
            val keys = JSONArray((value as AttributeValue.StringValue).string)
            // Rebuilds the list from the JSON array text; text that is not a JSON array makes
            // JSONArray throw.
            changedKeys = MutableList(keys.length()) { keys.getString(it) }
        }

        currentParams.containsName("updated")?.apply {
            updated = (value as AttributeValue.BooleanValue).aBoolean
        }

        currentParams.containsName("cleared")?.apply {
            cleared = (value as AttributeValue.BooleanValue).aBoolean
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleCard) return false

        // Because idKey is compared, cards with the same content but different row ids are
        // unequal.
        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (json != other.json) return false
        if (properties != other.properties) return false
        if (changedKeys != other.changedKeys) return false
        if (updated != other.updated) return false
        if (cleared != other.cleared) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the same seven fields as equals, so equal cards get equal hashes.
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + json.hashCode()
        result = 31 * result + properties.hashCode()
        result = 31 * result + changedKeys.hashCode()
        result = 31 * result + (if (updated) 1 else 0)
        result = 31 * result + (if (cleared) 1 else 0)
        return result
    }

    override fun toString(): String = buildString {
        append("PeopleCard(")
        append("idKey=").append(idKey)
        append(", userId=").append(userId)
        append(", json=").append(json)
        append(", properties=").append(properties)
        append(", changedKeys=").append(changedKeys)
        append(", updated=").append(updated)
        append(", cleared=").append(cleared)
        append(')')
    }

    companion object {
        val COLUMNS = Columns()
    }
}
