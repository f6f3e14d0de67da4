/*
 * Identification outcome holding two optional ids and a timestamp, all nullable and defaulting to
 * null; toString prints only the fields that are set.
 */
package app.backend

internal data class DeviceIds(
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null
) : BackendSummary() {
    override fun toString(): String {
        val content = StringBuffer()
        eltenixId?.let {
            content.append("\teltenixId: $it\n")
        }
        crossPlatformEltenixId?.let {
            content.append("\tcrossPlatformEltenixId: $it\n")
        }
        eltenixIdTimestamp?.let {
            content.append("\teltenixIdTimestamp: $it\n")
        }

        // With every field null the buffer stays empty, so a fixed placeholder text is returned.
        return if (content.isEmpty()) "Empty failed" else content.toString()
    }
}
