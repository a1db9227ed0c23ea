/*
 * Keeps a BLE identification worker running inside a service and shows a persistent notification
 * while the service is in the foreground. onCreate creates a low-importance channel and starts the
 * worker, and onDestroy stops the worker, cancels the notification and deletes the channel. The
 * first start command moves the service to the foreground. After that, binding and unbinding swap
 * the notification: while a client is bound it has no stop button, and once unbound it offers one.
 * That button sends ACTION_STOP_SERVICE back to onStartCommand, which leaves the foreground and
 * stops the service. isForeground and isBound are the state these callbacks share.
 */
package com.mellelor.accessapp.ble

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dralevel.android.accessframework.BleIdentificationWorker
import com.mellelor.accessapp.MainActivity
import com.mellelor.accessapp.R
import logging.AppLogger

class BleIdentificationService : Service() {

    companion object {
        /**
         * The same id is used by startForeground, notify and cancel, so each update replaces the
         * one shown notification.
         */
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL_ID = "TagNotificationsChannel"
        private const val ACTION_STOP_SERVICE = "com.mellelor.accessapp.ble.BleIdentificationService\$ActionStopService"
        private const val TAG = "BleIdentificationService"
    }

    private var notificationManager: NotificationManagerCompat? = null
    private var identificationWorker: BleIdentificationWorker? = null
    private var isForeground = false
    private var isBound = false

    override fun onBind(intent: Intent): IBinder? {
        AppLogger.info(TAG, "onBind($intent)")
        // Only a foreground service has a notification to replace, so a service that is bound but
        // never started posts none.
        if (isForeground) {
            notificationManager!!.notify(NOTIFICATION_ID, buildNotification(closeable = false))
        }
        isBound = true
        // No binder is returned, so clients cannot call into the service; binding only changes
        // isBound and the notification.
        return null
    }

    override fun onCreate() {
        AppLogger.info(TAG, "onCreate()")
        super.onCreate()
        notificationManager = NotificationManagerCompat.from(this)
        // Create the notification channel
        val name = getString(R.string.notification_channel_name)
        val description = getString(R.string.notification_channel_description)
        notificationManager!!.createNotificationChannel(NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setDescription(description)
            .setName(name)
            .setShowBadge(false)
            .build())
        // The worker starts on creation, not on the start command, so it runs from creation until
        // onDestroy whether the service was started or only bound.
        identificationWorker = BleIdentificationWorker.getInstance(this)
        identificationWorker!!.start()
        isForeground = false
        isBound = false
    }

    override fun onDestroy() {
        AppLogger.info(TAG, "onDestroy()")
        super.onDestroy()
        isForeground = false
        isBound = false
        identificationWorker!!.stop()
        identificationWorker = null
        notificationManager!!.cancel(NOTIFICATION_ID)
        notificationManager!!.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID)
        notificationManager = null
    }

    override fun onRebind(intent: Intent) {
        AppLogger.info(TAG, "onRebind($intent)")
        if (isForeground) {
            notificationManager!!.notify(NOTIFICATION_ID, buildNotification(closeable = false))
        }
        isBound = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.info(TAG, "onStartCommand($intent, $flags, $startId)")
        super.onStartCommand(intent, flags, startId)
        // This is the intent sent by the notification's stop button; stopForeground(true) removes
        // the notification before the service stops itself.
        if ((null != intent) && (ACTION_STOP_SERVICE == intent.action)) {
            stopForeground(true)
            stopSelf()
            return Service.START_NOT_STICKY
        }
        if (!isForeground) {
            // Only the first start command moves the service to the foreground. The stop button
            // appears only if no client is bound then; for example, a start while the app is bound
            // shows no button.
            ForegroundServiceStarter.startForegroundCompat(this, NOTIFICATION_ID, buildNotification(closeable = !isBound), 0)
            isForeground = true
        }
        return Service.START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        AppLogger.info(TAG, "onUnbind($intent)")
        if (isForeground) {
            notificationManager!!.notify(NOTIFICATION_ID, buildNotification(closeable = true))
        }
        isBound = false
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, so isBound and the notification are restored there.
        return true
    }

    private fun buildNotification(closeable: Boolean): Notification {
        val contentIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }, PendingIntentFlags.getPendingIntentFlags())
        // Lazy, so the stop PendingIntent is only created when the notification is closeable;
        // FLAG_CANCEL_CURRENT replaces any earlier one.
        val stopIntent by lazy {
            PendingIntent.getService(this, 0, Intent(this, BleIdentificationService::class.java).apply { action = ACTION_STOP_SERVICE }, PendingIntentFlags.getPendingIntentFlags() or PendingIntent.FLAG_CANCEL_CURRENT)
        }
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.sigur_logo_small)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(if (closeable) R.string.notification_text else R.string.notification_text_app_open))
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // Indicate to system that we are running in service
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        return (if (closeable) builder.addAction(0, getString(R.string.notification_button_stop), stopIntent)
        else builder)
            .build()
    }
}
