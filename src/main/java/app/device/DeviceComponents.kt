/*
 * Builds device helpers from one Android Context, creating each only on first access. Lazy mode
 * PUBLICATION lets concurrent first reads each run an initializer. In that case an extra instance
 * may be built and thrown away, but every caller gets the first stored value.
 */
package app.device

import android.content.Context
import app.device.android.AndroidConstants
import app.device.android.AndroidContextApi
import app.device.android.AndroidInfoProvider
import app.device.udid.ElteNixUdid
import referrer.InstallReferrerConnector

class DeviceComponents(private val context: Context) {
    val backendData: DeviceBackend by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceBackend(AndroidInfoProvider(context))
    }
    val deviceInfo: DeviceInfo by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceInfo(AndroidConstants(), AndroidContextApi(context), ElteNixUdid())
    }
    val contextHolder: ContextHolder by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ContextHolder(context)
    }
    /**
     * Exposed only as InstallReferrerSource and backed by a connector on the same context.
     */
    val referrerSource: InstallReferrerSource by lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleInstallReferrer(InstallReferrerConnector(context))
    }
    val huaweiServices: HuaweiServices by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiServices(context)
    }
}
