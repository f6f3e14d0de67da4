/*
 * Gathers app, device, screen and advertising-identifier details into value objects, each held in
 * a lazy delegate so its collection runs once, on first read of that property, and is then cached.
 * Every property draws its inputs from the repository passed in, plus Build, Locale, TimeZone and
 * system properties. Lookups that can fail, such as the version name, MAC address and user agent,
 * fall back to an empty string rather than throwing, so callers still get a filled object when
 * permissions or services are missing.
 */
package app.device.info

import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.RemoteException
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.HuaweiTokenData
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising
import environment.PlatformInfo
import repository.DeviceDataRepository
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * The repository is the one source of contexts and services; all five lazy properties read from
 * it.
 */
internal class DeviceDataFactory(internal val repository: DeviceDataRepository) {

    val applicationData = lazy {
        with(repository.backendData.appContext) {
            // The version name becomes empty when the package cannot be found or the package
            // manager throws IllegalStateException; the other ApplicationData fields come from
            // installTime(), appId() and fixed literals.
            val versionName: String = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            } catch (e: IllegalStateException) {
                ""
            }
            ApplicationData(versionName, context.packageName, installTime(), appId(), "2.3.4", 1L, "Native")
        }
    }

    val deviceConstants = lazy {
        with(repository.deviceInfo) {
            val deviceId = device.deviceId()
            val osVersion = Build.VERSION.RELEASE
            // A fresh random UUID is made when this lazy value is first read, so each factory
            // instance reports its own id and a new factory gives a different one.
            val customDeviceId = UUID.randomUUID().toString()
            val platformFlag = PlatformInfo.checkPlatform()
            val language = Locale.getDefault().language
            // The MAC address is read only when ACCESS_WIFI_STATE is granted and a WifiManager is
            // returned; a null address or a RemoteException yields an empty string.
            val macAddress = if (ContextCompat.checkSelfPermission(device.context, "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
                (device.context.applicationContext.getSystemService("wifi") as WifiManager?)?.let {
                    try {
                        it.connectionInfo.macAddress ?: ""
                    } catch (e: RemoteException) {
                        ""
                    }
                } ?: ""
            } else {
                ""
            }
            platform.refresh()
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val deviceName = device.deviceName()
            // Offset from UTC in seconds
            val timeZoneOffset = TimeZone.getDefault().getOffset(Date().time) / 1000
            // The http.agent property may be unset or inaccessible; each of the caught failures
            // yields an empty user agent.
            val userAgent = try {
                System.getProperty("http.agent") ?: ""
            } catch (e: SecurityException) {
                ""
            } catch (e: NullPointerException) {
                ""
            } catch (e: IllegalArgumentException) {
                ""
            }
            DeviceConstants(
                deviceId, osVersion, customDeviceId, platformFlag, language, macAddress,
                manufacturer, model, deviceName, "Android", timeZoneOffset, userAgent
            )
        }
    }

    val deviceResolution = lazy {
        // Density in dpi is the scale factor times the 160 baseline, e.g. a factor of 2.75 gives
        // 440.
        val density = (repository.deviceInfo.device.context.resources.displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT).toInt()
        val deviceInfo = repository.deviceInfo
        val screenSize = deviceInfo.device.screenSize()
        // Physical size is pixels divided by that axis's dots per inch, e.g. 1080 px at 420 xdpi
        // is about 2.57 inches.
        val widthInches = screenSize.width.toDouble() / deviceInfo.device.context.resources.displayMetrics.xdpi
        val heightInches = screenSize.height.toDouble() / deviceInfo.device.context.resources.displayMetrics.ydpi
        val diagonal = sqrt(heightInches.pow(2.0) + widthInches.pow(2.0))
        // Diagonal in inches, rounded to two decimals
        val multiplier = 10.0.pow(2)
        // For example, 6.4271 times 100 is 642.71, which rounds to 643, and dividing back gives
        // 6.43.
        val roundedDiagonal = (diagonal * multiplier).roundToLong() / multiplier
        val size = repository.deviceInfo.device.screenSize()
        // The longer side always comes first, so portrait and landscape give the same string, e.g.
        // 2400x1080.
        val resolution = "${max(size.width, size.height)}x${min(size.width, size.height)}"
        DeviceResolution(density, roundedDiagonal, resolution)
    }

    val advertisingResult = lazy {
        // The advertising-id lookup result is mapped to the analytics result type; on failure only
        // the message is kept.
        when (val advertising = GoogleAdvertising(repository.contextHolder.value.context).getAdvertisingId()) {
            is AdvertisingData.GoogleAdvertisingId ->
                GoogleAdvertisingIdResult.AdvertisingId(
                    advertising.token, advertising.isLimitAdTrackingEnabled
                )
            is AdvertisingData.ExceptionData ->
                GoogleAdvertisingIdResult.ExceptionData(advertising.message)
        }
    }

    val huaweiTokenData = lazy {
        with(repository.huaweiServices.value.huawei.token) {
            HuaweiTokenData(tokenId, isLimitAdTrackingEnabled, exception)
        }
    }
}
