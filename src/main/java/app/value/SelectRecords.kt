/*
 * Holds one row's params; findValue returns the first value matching the name, or null.
 */
package app.value

import com.eltenix.analytics.internal.storage.EventParam

data class SelectRecords(val data: List<EventParam>) {
    fun findValue(name: String): AttributeValue? {
        val param = this.data.find {
            it.name == name
        }
        return param?.value
    }
}
