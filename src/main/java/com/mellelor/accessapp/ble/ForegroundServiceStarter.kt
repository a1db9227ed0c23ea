/*
 * Starts a service in the foreground on any API level, passing the service type from Android Q and
 * using the two-argument call on older versions.
 */
package com.mellelor.accessapp.ble

import android.app.Notification
import android.app.Service
import android.os.Build

internal object ForegroundServiceStarter {
    @Suppress("DEPRECATION")
    fun startForegroundCompat(service: Service, notificationId: Int, notification: Notification, foregroundServiceType: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, notification, foregroundServiceType)
        } else {
            service.startForeground(notificationId, notification)
        }
    }
}
