/*
 * Supplies base PendingIntent flags: FLAG_IMMUTABLE from Android M onward and 0 below, computed
 * once when the object loads.
 */
package com.mellelor.accessapp.ble

import android.app.PendingIntent
import android.os.Build

internal object PendingIntentFlags {
    private val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    fun getPendingIntentFlags(): Int {
        return immutableFlag
    }
}
