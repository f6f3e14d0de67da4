/*
 * Mutable holder for a coordinate pair and an enabled flag.
 */
package version

class Location(var latitude: Double, var longitude: Double, var enabled: Boolean)
