/*
 * Holds a user's list of package entries both as a database row, through DbModel, and as a
 * trackable Event whose JSON lists each entry under "packages". The columns, toList and updateData
 * line up by parameter name. Four columns are declared, but only userId, packagesJson and uuid are
 * written out and read back, and the row id is reached through idKey instead.
 */
package packages

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import app.tracking.Event
import app.value.AttributeValue.LongValue
import app.value.AttributeValue.StringOrNullValue
import app.value.AttributeValue.StringValue
import value.ModelColumn
import value.LongType
import value.StringType
import value.NullableStringType
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class PackagesModel(
    var rowId: Long = -1L,
    var userId: Long = -1L,
    var packagesJson: String? = null,
    @Suppress("MemberVisibilityCanBePrivate") val packages: List<PackageEntry>,
    var uuid: String = UUID.randomUUID().toString()
) : DbModel(), Event {

    override var idKey: Long
        get() = rowId
        set(value) {
            rowId = value
        }

    override val modelColumnsTypes: List<ModelColumn>
        get() = columns()

    companion object {
        fun columns(): List<ModelColumn> = listOf(
            ModelColumn("_id", LongType),
            ModelColumn("userId", LongType),
            ModelColumn("packagesJson", NullableStringType),
            ModelColumn("uuid", StringType)
        )
    }

    /**
     * Built from the packages list, not from packagesJson; the two are held separately and nothing
     * here keeps them in step.
     */
    override val json: String
        get() = JSONArray().also {
            packages.forEach { item -> it.put(item.toJson()) }
        }.let {
            JSONObject().apply { accumulate("packages", it) }.toString()
        }

    /**
     * Neither extra nor identifiers appears in the columns or in toList, so they are not carried
     * through this model's parameter list.
     */
    var extra: String? = null
    var identifiers: Identifiers? = null
    override val code: String
        get() = ""

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", LongValue(userId)),
        EventParam("packagesJson", StringOrNullValue(packagesJson)),
        EventParam("uuid", StringValue(uuid))
    )

    override fun updateData(eventParams: List<EventParam>) {
        // Copy changed values onto this model's params, then read them back into the fields.
        val values = toList()
        // An incoming param whose name matches none of the three, or whose value already equals
        // the current one, changes nothing.
        eventParams.forEach { eventParam ->
            val item = values.firstOrNull { it.name == eventParam.name && it.value != eventParam.value }
            item?.value = eventParam.value
        }
        // The casts expect each param to keep its original value type; a param of another type
        // would throw ClassCastException here.
        containsName(values, "userId")?.let { this.userId = (it.value as LongValue).value }
        containsName(values, "packagesJson")?.let { this.packagesJson = (it.value as StringOrNullValue).value }
        containsName(values, "uuid")?.let { this.uuid = (it.value as StringValue).value }
    }
}
