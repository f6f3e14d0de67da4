/*
 * Singleton object that carries the BaseColumns constants, such as _ID.
 */
package app.value

import android.provider.BaseColumns

object SqlContract : BaseColumns
