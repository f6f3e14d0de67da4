/*
 * Immutable holder grouping AndroidConstants, AndroidContextApi and an ElteNixUdid instance.
 */
package app.device

import app.device.android.AndroidConstants
import app.device.android.AndroidContextApi
import app.device.udid.ElteNixUdid

class DeviceInfo(
    val androidConstants: AndroidConstants,
    val androidContextApi: AndroidContextApi,
    val elteNixUdid: ElteNixUdid
)
