/*
 * Answers each capability check by combining a PackageManager system-feature query with the
 * matching ModuleRegistry check, and both must be true. It stores the application context rather
 * than the caller's, so the singleton holds no Activity reference.
 */
package app.about

import android.content.Context
import android.content.pm.PackageManager

internal class AccessCapabilitiesImpl(context: Context) : AccessCapabilities {

    private val appContext: Context = context.applicationContext
    private val moduleRegistry: ModuleRegistry = ModuleRegistry.getInstance(appContext)
    private val packageManager: PackageManager = appContext.packageManager

    /**
     * Needs both the hardware feature and the module registry reporting the module installed.
     */
    override fun isNfcAvailable(): Boolean {
        return hasNfcHceFeature() && moduleRegistry.isHceInstalled()
    }

    override fun isBluetoothAvailable(): Boolean {
        return hasBluetoothLeFeature() && moduleRegistry.isBleInstalled()
    }

    /**
     * Queries the Bluetooth Low Energy feature string, which is false on devices that do not
     * declare that feature.
     */
    fun hasBluetoothLeFeature(): Boolean {
        return packageManager.hasSystemFeature("android.hardware.bluetooth_le")
    }

    fun hasNfcHceFeature(): Boolean {
        return packageManager.hasSystemFeature("android.hardware.nfc.hce")
    }
}
