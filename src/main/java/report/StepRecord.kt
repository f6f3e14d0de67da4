/*
 * Storage model for a user's step. key serves as the row id, and userId and step are the stored
 * values. updateData copies matching incoming values into a parameter list built from the current
 * fields and then reads them back into those fields.
 */
package report

import app.value.AttributeValue
import app.value.ColumnDefinition
import app.value.IntColumn
import app.value.LongColumn
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

class StepRecord(
    var key: Long,
    var userId: Long,
    var step: Int
) : DbModel() {

    override fun getIdKey(): Long = key

    override fun setIdKey(value: Long) {
        key = value
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnTypes()

    /**
     * Leaves out key, so updateData can never change the id.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", AttributeValue.LongValue(userId)),
            EventParam("step", AttributeValue.IntValue(step))
        )
    }

    /**
     * Incoming names other than userId and step are ignored. A value of the wrong kind makes the
     * cast below throw a ClassCastException.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val model = toList()
        eventParams.forEach {
            // Writes into the first same-named entry, so if a name repeats, the last incoming
            // value wins.
            model.firstOrNull { eventParamItem ->
                eventParamItem.name == it.name && eventParamItem.value != it.value
            }?.value = it.value
        }

        containsName(model, "userId")?.let { param ->
            this.userId = (param.value as AttributeValue.LongValue).aLong
        }
        containsName(model, "step")?.let { param ->
            this.step = (param.value as AttributeValue.IntValue).anInt
        }
    }

    companion object {

        fun columnTypes(): List<ColumnDefinition> {
            return listOf(
                ColumnDefinition("", LongColumn),
                ColumnDefinition("userId", LongColumn),
                ColumnDefinition("step", IntColumn)
            )
        }
    }
}
