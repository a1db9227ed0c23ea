/*
 * Describes two on/off transport switches with change notification, and hands out one process-wide
 * instance backed by shared preferences.
 */
package app.about

import android.content.Context

interface TransportSettings {
    fun interface Listener {
        fun onChanged()
    }

    var isBleEnabled: Boolean

    var isHceEnabled: Boolean

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    companion object Holder {
        @Volatile
        private var INSTANCE: TransportSettings? = null

        // Double-checked locking on a volatile field builds at most one instance; only the first
        // caller's context is used, and only its application context is kept.
        fun getInstance(context: Context): TransportSettings {
            if (INSTANCE == null) {
                synchronized(TransportSettings::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = SharedPreferencesTransportSettings(context)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
