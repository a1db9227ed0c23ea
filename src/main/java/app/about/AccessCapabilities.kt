/*
 * Declares the two access checks, NFC and Bluetooth, and a lazily created process-wide
 * AccessCapabilitiesImpl; double-checked locking on the volatile field builds it once, and only
 * the first caller's context is used.
 */
package app.about

import android.content.Context

interface AccessCapabilities {

    fun isNfcAvailable(): Boolean

    fun isBluetoothAvailable(): Boolean

    companion object AccessCapabilitiesProvider {

        @Volatile
        private var cachedInstance: AccessCapabilities? = null

        fun getInstance(context: Context): AccessCapabilities {
            if (cachedInstance == null) {
                synchronized(AccessCapabilities::class.java) {
                    if (cachedInstance == null) {
                        cachedInstance = AccessCapabilitiesImpl(context)
                    }
                }
            }
            return cachedInstance!!
        }
    }
}
