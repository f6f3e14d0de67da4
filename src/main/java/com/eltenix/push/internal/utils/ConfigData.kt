/*
 * Keeps constant strings in a companion object, so callers read the two bundle keys, the log tag
 * and the two channel names without an instance.
 */
package com.eltenix.push.internal.utils

internal class ConfigData {
    companion object {
        internal val BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID"
        internal val MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE"
        internal val elteNixTag = "|ElteNix messaging|"
        internal val DEFAULT_CHANNEL = "_eltenix"
        internal val MUTE_CHANNEL = "_eltenix_mute"
    }
}
