/*
 * Wraps a version string and prints it as Version(version=...).
 */
package version

data class VersionInfo(val version: String) {

    override fun toString(): String {
        val sb = StringBuilder("Version(version=")
            .append(version)
            .append(')')

        return sb.toString()
    }
}
