/*
 * Decides whether credentials may be released for identification requests carried in Bundles, and
 * tracks each identification from start to result. readCredentials rejects serials that are in
 * progress or recently finished, then runs checks chosen by source and version: signal strength or
 * distance, keyguard state, foreground state and a recent Bluetooth address. If they pass, it
 * builds a 16-byte key plus an identifier. onIdentificationStarted puts the serial into the set
 * for its source, and handleResult takes it out, records successes and refreshes or drops the
 * address entry. All three share the serial sets under the instance lock and fetch the delegate
 * from Access on every call. Bundles lacking a source or a 4-byte serial are ignored or yield
 * null.
 */
package com.dralevel.android.accessframework

import android.Manifest
import android.app.KeyguardManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import app.about.AndroidIdUtils
import concurrency.TimedGate
import logging.AppLogger
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class IdentificationHelperImpl(context: Context) : AccessController {

    /**
     * Closes an identification begun in onIdentificationStarted; a result for a serial not
     * currently in progress is dropped silently, so duplicate or late results change nothing.
     */
    override fun handleResult(deviceInfo: Bundle, resultCode: Int) {
        val infoSourceCode = deviceInfo.getInt("infoSource", -1)
        if (infoSourceCode == -1)
        {
            return
        }

        val serialNumberArray = deviceInfo.getByteArray("serialNumber")
        if (serialNumberArray == null)
        {
            return
        }

        if (serialNumberArray.size != 4)
        {
            return
        }

        val serialNumber = SerialNumber(serialNumberArray)
        // Source 0 tracks serials in processedSerials and source 1 in pendingSerials; any other
        // code ends the call before taking the lock.
        val processSet = when (infoSourceCode) {
            0 -> processedSerials
            1 -> pendingSerials
            else -> return
        }

        synchronized(this) {
            if (!processSet.contains(serialNumber))
            {
                return
            }

            if (!processSet.remove(serialNumber))
            {
                throw IllegalStateException("Process set did not contain this SN: $serialNumber")
            }

            // Only result code 0 puts the serial in recentSerials with a 2000 ms period; while it
            // is held there, readCredentials returns null for it.
            if (resultCode == 0)
            {
                val recentPeriod : Long = 2 * 1000
                recentSerials.put(serialNumber, recentPeriod)
            }

            if (infoSourceCode == 0)
            {
                // A source-0 bundle without a device returns here after the serial was already
                // removed, so no delegate event is sent for it.
                val bluetoothDevice = deviceInfo.getParcelable<BluetoothDevice>("bluetoothDevice")
                if (bluetoothDevice == null) {
                    return
                }
                val macAddress = bluetoothDevice.address
                // These result codes keep the address cached; any other result forgets it
                if (resultCode == 0 ||
                        resultCode == 16778248) {
                    val recentPeriod : Long = 5 * 1000
                    recentAddresses.put(macAddress, recentPeriod)
                } else {
                    recentAddresses.remove(macAddress)
                }
            }

            // Sent while holding the lock, so other calls on this instance wait until the delegate
            // callback returns.
            Access.getDelegate()?.onIdentificationEvent(deviceInfo, Access.Delegate.EVENT_CODE_IDENTIFICATION_DONE, resultCode)
        }
    }

    /**
     * Returns null for malformed bundles and for any serial that is in progress on either source
     * or still in recentSerials; the version checks below also run under the lock.
     */
    override fun readCredentials(deviceInfo: Bundle): AccessController.Credentials? {
        val infoSourceCode = deviceInfo.getInt("infoSource", -1)
        if (infoSourceCode == -1) {
            return null
        }

        val serialNumberArray = deviceInfo.getByteArray("serialNumber")
        if (serialNumberArray == null) {
            return null
        }

        if (serialNumberArray.size != 4) {
            return null
        }

        val serialNumber = SerialNumber(serialNumberArray)

        synchronized(this) {
            if (processedSerials.contains(serialNumber) ||
                pendingSerials.contains(serialNumber) ||
                recentSerials.contains(serialNumber)) {
                return null
            }

            // Source 0 branches on the advertisement version, while source 1 is judged only by its
            // property bits.
            return when(infoSourceCode) {
                0 -> resolveByVersion(deviceInfo)
                1 -> resolveKeyguardInfo(deviceInfo)
                else -> null
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        Access.getDelegate()?.onScanFailed(errorCode)
    }

    /**
     * Must precede handleResult for the same serial: starting a serial already in progress for the
     * same source throws IllegalStateException instead of being ignored.
     */
    override fun onIdentificationStarted(deviceInfo: Bundle) {
        val infoSourceCode = deviceInfo.getInt("infoSource", -1)
        if (infoSourceCode == -1)
        {
            return
        }

        val serialNumberArray = deviceInfo.getByteArray("serialNumber")
        if (serialNumberArray == null)
        {
            return
        }

        if (serialNumberArray.size != 4)
        {
            return
        }

        val serialNumber = SerialNumber(serialNumberArray)
        val processSet = when (infoSourceCode) {
            0 -> processedSerials
            1 -> pendingSerials
            else -> return
        }

        synchronized(this) {
            if (!processSet.add(serialNumber))
            {
                throw IllegalStateException("Process set already contained this SN: $serialNumber")
            }

            Access.getDelegate()?.onIdentificationEvent(deviceInfo, Access.Delegate.EVENT_CODE_IDENTIFICATION_BEGIN, 0)
        }
    }

    private val context: Context = context.applicationContext
    /**
     * The !! makes construction fail if the system returns no KeyguardManager.
     */
    private val keyguardManager: KeyguardManager = this.context.getSystemService<KeyguardManager>()!!
    /**
     * Null on devices without NFC; isNfcHceReady reads it through a safe call.
     */
    private val nfcAdapter = NfcAdapter.getDefaultAdapter(this.context)
    private val packageManager = this.context.packageManager
    private val hostService = ComponentName(this.context, AccessHostApduService::class.java)

    /**
     * Wraps exactly 4 bytes with content-based equals and hashCode so it can key the HashSets and
     * TimedGates; a bare ByteArray would compare by identity.
     */
    private class SerialNumber(private val bytes: ByteArray) {

        init {
            if (bytes.size != 4) {
                throw IllegalStateException("Illegal serial number size: ${bytes.size}")
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other == null || javaClass != other.javaClass) {
                return false
            }

            other as SerialNumber

            if (!bytes.contentEquals(other.bytes)) {
                return false
            }

            return true
        }

        override fun hashCode(): Int {
            return bytes.contentHashCode()
        }

        // Uppercase hex of the 4 bytes, as shown in the exception messages.
        override fun toString(): String {
            return AndroidIdUtils.toHex(bytes).uppercase()
        }
    }

    private companion object {
        private val defaultServerGuid = byteArrayOf(22, -43, -95, 6, 106, -97, 77, 30, -120, 6, 74, 64, -73, -122, -88, 6)
        // Placeholder for the built-in 16-byte key of the default server
        private val defaultKey = ByteArray(16)
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Bluetooth addresses put with a 5000 ms period after credentials were built for them or after
     * a keeping result.
     */
    private val recentAddresses = TimedGate<String>(scope)

    /**
     * Serials in progress, one set per source; read and written only inside synchronized(this).
     */
    private val processedSerials = HashSet<SerialNumber>()
    private val pendingSerials = HashSet<SerialNumber>()
    private val recentSerials = TimedGate<SerialNumber>(scope)

    /**
     * Version 0 uses the distance estimate, versions 1 and 2 the plain RSSI threshold, and version
     * 3 adds property bits and the HCE check; a missing or unknown version gives null.
     */
    private fun resolveByVersion(info: Bundle): AccessController.Credentials? {
        val version = info.getInt("advVerCode", -1)
        if (version == -1)
        {
            return null
        }

        return when (version) {
            0 -> resolveV0(info)
            1, 2 -> resolveV1(info)
            3 -> resolveV3(info)
            else -> null
        }
    }

    /**
     * Check incoming identification data for validity.
     */
    private fun resolveV0(info: Bundle): AccessController.Credentials? {
        val delegate = Access.getDelegate() ?: return null
        val rssiValue = info.getInt("RSSI", Int.MAX_VALUE)
        if (rssiValue == Int.MAX_VALUE)
        {
            return null
        }

        val normalizedRssiValue = info.getInt("normalizedRSSI", Int.MIN_VALUE)
        if (normalizedRssiValue == Int.MIN_VALUE)
        {
            return null
        }

        val requiredDistanceValue = info.getInt("requiredDistance", Int.MIN_VALUE)
        if (requiredDistanceValue == Int.MIN_VALUE)
        {
            return null
        }

        // normalizedRSSI serves as the reference power that the measured RSSI is divided by.
        val estimatedDistance = estimateDistance(normalizedRssiValue.toFloat(), rssiValue.toFloat())

        // Distance is compared in hundredths: normalizedRSSI -59 with RSSI -70 estimates about
        // 3.472, truncated to 347, so requiredDistance must be at least 347.
        if ((estimatedDistance * 100).toInt() > requiredDistanceValue)
        {
            return null
        }

        if (!isAccessPolicyOk(info, delegate)) {
            return null
        }

        if (!isAddressNotRecent(info)) {
            return null
        }

        val keyInfo = buildKeyInfo(delegate, info) ?: return null

        // The address is marked only after a key exists, so a failed key or identifier lookup
        // leaves the address free for the next advertisement.
        if (!rememberAddress(info)) {
            return null
        }

        return keyInfo
    }

    /**
     * Check incoming identification data for validity.
     */
    private fun resolveV1(info: Bundle): AccessController.Credentials? {
        val delegate = Access.getDelegate() ?: return null
        if (!isRssiSufficient(info)) {
            return null
        }

        if (!isAccessPolicyOk(info, delegate)) {
            return null
        }

        if (!isAddressNotRecent(info)) {
            return null
        }

        val keyInfo = buildKeyInfo(delegate, info) ?: return null

        if (!rememberAddress(info)) {
            return null
        }

        return keyInfo
    }

    /**
     * Check incoming identification data for validity.
     */
    private fun resolveV3(info: Bundle): AccessController.Credentials? {
        val delegate = Access.getDelegate() ?: return null
        // Read here only to choose the HCE case below; isRssiSufficient applies the actual
        // threshold.
        val requiredRSSIValue = info.getInt("requiredRSSI", Int.MAX_VALUE)
        if (requiredRSSIValue == Int.MAX_VALUE)
        {
            return null
        }

        if (!isRssiSufficient(info)) {
            return null
        }

        val propertiesValue = info.getInt("properties", -1)
        if (propertiesValue == -1)
        {
            return null
        }

        if (!checkProperties(info, delegate)) {
            return null
        }

        // With bit 0x10 set and requiredRSSI of -45 or higher (for example -40), this path returns
        // null whenever NFC host card emulation is ready.
        val propAllowHceSure = (propertiesValue and 0x10) != 0
        if (propAllowHceSure) {
            val rssiIsSure = requiredRSSIValue >= -45

            if (rssiIsSure) {
                val nfcHceReady = isNfcHceReady()
                // Skip when NFC HCE can be used instead
                if (nfcHceReady) {
                    return null
                }
            }
        }

        if (!isAddressNotRecent(info)) {
            return null
        }

        val keyInfo = buildKeyInfo(delegate, info) ?: return null

        if (!rememberAddress(info)) {
            return null
        }

        return keyInfo
    }

    /**
     * Bit 1 needs an unlocked keyguard, and bit 2 needs a secure one, otherwise the delegate is
     * told identification is impossible. Bit 4 needs the app in the foreground, and bit 8 feeds
     * only the build-variant check.
     */
    private fun resolveKeyguardInfo(info: Bundle): AccessController.Credentials? {
        val delegate = Access.getDelegate() ?: return null
        val propertiesValue = info.getInt("properties", -1)
        if (propertiesValue == -1)
        {
            return null
        }

        val isUnlocked = (propertiesValue and 1) == 1
        if (isUnlocked && keyguardManager.isKeyguardLocked)
        {
            return null
        }

        val isSecure = (propertiesValue and 2) == 2
        if (isSecure && !keyguardManager.isKeyguardSecure)
        {
            delegate.onIdentificationEvent(info, Access.Delegate.EVENT_CODE_IDENTIFICATION_IMPOSSIBLE,
                Access.Delegate.STATUS_IMPOSSIBLE_DEVICE_NOT_SECURE)
            return null
        }

        val isForeground = (propertiesValue and 4) == 4
        if (isForeground && !delegate.isInForeground)
        {
            return null
        }

        val isProduction = (propertiesValue and 8) == 8
        // Build variant check; always false in this build
        if (!isProduction && "sdk" == "full")
        {
            return null
        }

        return buildKeyInfo(delegate, info)
    }

    /**
     * Ratios below 1 use ratio^10, so RSSI -50 against a reference of -59 gives about 0.19. Other
     * ratios use 0.111 + 0.89976·ratio^7.7095. A zero RSSI returns -1.0.
     */
    private fun estimateDistance(powerAtZero: Float, rssi: Float): Double {
        if (rssi == 0f) {
            return -1.0
        }

        val ratio = rssi * 1.0 / powerAtZero
        return if (ratio < 1) {
            ratio.pow(10.0)
        } else {
            0.111 + 0.89976 * ratio.pow(7.7095)
        }
    }

    /**
     * Applies the same bit rules as resolveKeyguardInfo, but as a Boolean; a missing properties
     * key fails.
     */
    private fun checkProperties(info: Bundle, delegate: Access.Delegate): Boolean {
        val propertiesValue = info.getInt("properties", -1)
        if (propertiesValue == -1)
        {
            return false
        }

        val isUnlocked = (propertiesValue and 1) == 1
        if (isUnlocked && keyguardManager.isKeyguardLocked)
        {
            return false
        }

        val isSecure = (propertiesValue and 2) == 2
        if (isSecure && !keyguardManager.isKeyguardSecure)
        {
            delegate.onIdentificationEvent(info, Access.Delegate.EVENT_CODE_IDENTIFICATION_IMPOSSIBLE,
                Access.Delegate.STATUS_IMPOSSIBLE_DEVICE_NOT_SECURE)
            return false
        }

        val isForeground = (propertiesValue and 4) == 4
        if (isForeground && !delegate.isInForeground)
        {
            return false
        }

        val isProduction = (propertiesValue and 8) == 8
        // Build variant check; always false in this build
        if (!isProduction && "sdk" == "full")
        {
            return false
        }

        return true
    }

    /**
     * A key missing from the delegate or a null identifier yields null, while a key not 16 bytes
     * long or an empty identifier throws IllegalStateException.
     */
    private fun buildKeyInfo(delegate: Access.Delegate, info: Bundle): AccessController.Credentials? {
        val serverGuid = info.getByteArray("serverGUID")
        if (serverGuid == null) {
            return null
        }

        // A serverGUID equal to defaultServerGuid takes defaultKey without asking the delegate.
        val key = if (defaultServerGuid.contentEquals(serverGuid)) {
            defaultKey
        } else {
            val key = delegate.getKey(serverGuid)
            if (key == null) {
                return null
            }
            key
        }

        if (key.size != 16) {
            throw IllegalStateException("Key must be 16 bytes long")
        }

        val identifier = delegate.getIdentifier(info)
        if (identifier == null) {
            return null
        }

        if (identifier.isEmpty()) {
            throw IllegalStateException("Illegal identifier length: ${identifier.size}")
        }

        return AccessController.Credentials(identifier, key)
    }

    /**
     * Requires the HCE system feature, the NFC permission, an enabled adapter and an enabled
     * AccessHostApduService entry; a service the package manager cannot find counts as not ready.
     */
    private fun isNfcHceReady(): Boolean {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
        {
            return false
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        if (nfcAdapter?.isEnabled != true) {
            return false
        }

        return try {
            val serviceInfo = packageManager.getServiceInfo(hostService, 0)
            serviceInfo.isEnabled
        } catch (exc: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Lower values are stricter: 0 needs an unlocked keyguard and the app in the foreground, 1
     * needs only an unlocked keyguard, and 2 or more passes. A missing or negative value fails.
     */
    private fun isAccessPolicyOk(info: Bundle, delegate: Access.Delegate): Boolean {
        val accessPolicy = info.getInt("accessPolicy", -1)
        if (accessPolicy < 0) {
            return false
        }

        if (accessPolicy <= 1 && keyguardManager.isKeyguardLocked) {
            return false
        }

        if (accessPolicy <= 0 && !delegate.isInForeground) {
            return false
        }

        return true
    }

    /**
     * A bundle without a device counts as recent. On refusal, the address is put again with a 5000
     * ms period and an error is logged.
     */
    private fun  isAddressNotRecent(info: Bundle): Boolean {
        val bluetoothDevice = info.getParcelable<BluetoothDevice>("bluetoothDevice")
        if (bluetoothDevice == null)
        {
            return false
        }

        val macAddress = bluetoothDevice.address
        if (recentAddresses.contains(macAddress))
        {
            val recentPeriod : Long = 5 * 1000
            recentAddresses.put(macAddress, recentPeriod)
            AppLogger.error("IdentificationHelperImpl", "Device with address $macAddress is still in range.")
            return false
        }

        return true
    }

    /**
     * A missing key on either side fails; otherwise -60 meets a requiredRSSI of -70, while -80
     * does not.
     */
    private fun  isRssiSufficient(info: Bundle): Boolean {
        val rssi = info.getInt("RSSI", Int.MAX_VALUE)
        if (rssi == Int.MAX_VALUE)
        {
            return false
        }

        val requiredRSSI = info.getInt("requiredRSSI", Int.MAX_VALUE)
        if (requiredRSSI == Int.MAX_VALUE)
        {
            return false
        }

        return rssi >= requiredRSSI
    }

    /**
     * Stores the device address as recently seen.
     *
     * @return false if the bundle holds no Bluetooth device, true otherwise.
     */
    private fun rememberAddress(info: Bundle): Boolean {
        val bluetoothDevice = info.getParcelable<BluetoothDevice>("bluetoothDevice")
        if (bluetoothDevice == null)
        {
            return false
        }

        val macAddress = bluetoothDevice.address
        val recentPeriod : Long = 5 * 1000
        recentAddresses.put(macAddress, recentPeriod)
        return true
    }
}
