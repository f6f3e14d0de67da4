/*
 * Creates one Huawei instance from the given context at construction and exposes it.
 */
package app.device

import android.content.Context
import com.eltenix.huawei.Huawei

class HuaweiServices(context: Context) {
    val huawei = Huawei(context)
}
