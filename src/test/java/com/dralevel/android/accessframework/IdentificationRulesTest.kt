/*
 * Calls AccessController.readCredentials directly with hand-made advert bundles to check when the
 * app hands out a server's credentials. The signal must reach the reader's requirement. The
 * phone's lock state and foreground state must meet the access policy or the properties. A reader
 * seen recently is skipped. A null result means the reader was refused; otherwise the saved key
 * comes back.
 */
package com.dralevel.android.accessframework

import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.widget.TextSwitcher
import com.mellelor.accessapp.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.mellelor.accessapp.MainActivity
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class IdentificationRulesTest {
    private val guid = ByteArray(16) { (0x30 + it).toByte() }
    private val key = ByteArray(16) { (0x50 + it).toByte() }
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var helper: AccessController
    private var serial = 0

    private fun start() {
        val app = Phone.start()
        Phone.saveServer(guid, key)
        controller = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }
        helper = AccessFrameworkProvider.getInstance(app)
    }

    /** A Bluetooth advert as the worker hands it on: a new reader (serial and address) each time. */
    private fun advert(family: Int, rssi: Int, vararg settings: Pair<String, Int>, address: Int = ++serial) = Bundle().apply {
        putInt("infoSource", 0)
        putInt("advVerCode", family)
        putInt("RSSI", rssi)
        putByteArray("serialNumber", byteArrayOf(0, 0, 0, (++serial).toByte()))
        putByteArray("serverGUID", guid)
        putParcelable("bluetoothDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:%02X".format(address)))
        settings.forEach { (key, value) -> putInt(key, value) }
    }

    private fun keyguard() = shadowOf(controller.get().getSystemService(KeyguardManager::class.java))

    @Test
    fun rssiAndDistanceMustReachTheReadersRequirement() {
        start()
        // -81 is below the required -80 and is refused, while -79 passes.
        assertNull(helper.readCredentials(advert(1, -81, "accessPolicy" to 2, "requiredRSSI" to -80)))
        assertArrayEquals(key, helper.readCredentials(advert(1, -79, "accessPolicy" to 2, "requiredRSSI" to -80))!!.key)
        // With requiredDistance 200 and normalizedRSSI -59, a reading of -75 is refused and -60 is
        // accepted.
        assertNull(helper.readCredentials(advert(0, -75, "accessPolicy" to 2, "requiredDistance" to 200, "normalizedRSSI" to -59)))
        assertNotNull(helper.readCredentials(advert(0, -60, "accessPolicy" to 2, "requiredDistance" to 200, "normalizedRSSI" to -59)))
    }

    @Test
    fun accessPolicyAsksForAnUnlockedPhoneAndTheAppInFront() {
        start()
        keyguard().setKeyguardLocked(true)
        // With the keyguard locked, policy 1 is refused while policy 2 still passes.
        assertNull(helper.readCredentials(advert(2, -60, "accessPolicy" to 1, "requiredRSSI" to -80)))
        assertNotNull(helper.readCredentials(advert(2, -60, "accessPolicy" to 2, "requiredRSSI" to -80)))
        keyguard().setKeyguardLocked(false)
        controller.pause()
        // Unlocked but no longer in front, policy 0 is refused and policy 1 passes.
        assertNull(helper.readCredentials(advert(2, -60, "accessPolicy" to 0, "requiredRSSI" to -80)))
        assertNotNull(helper.readCredentials(advert(2, -60, "accessPolicy" to 1, "requiredRSSI" to -80)))
    }

    @Test
    fun propertiesAskForUnlockedSecureAndForegroundPhone() {
        start()
        keyguard().setKeyguardLocked(true)
        // The properties act as separate conditions. 1 fails while the phone is locked, 2 fails
        // until the keyguard is secure, and 4 fails once the activity is paused.
        assertNull(helper.readCredentials(advert(3, -60, "properties" to 1, "requiredRSSI" to -80)))
        keyguard().setKeyguardLocked(false)
        assertNull(helper.readCredentials(advert(3, -60, "properties" to 2, "requiredRSSI" to -80)))
        keyguard().setIsKeyguardSecure(true)
        assertNotNull(helper.readCredentials(advert(3, -60, "properties" to 2, "requiredRSSI" to -80)))
        controller.pause()
        assertNull(helper.readCredentials(advert(3, -60, "properties" to 4, "requiredRSSI" to -80)))
    }

    @Test
    fun aReaderJustIdentifiedOrSeenIsNotIdentifiedAgain() {
        start()
        val first = advert(1, -60, "accessPolicy" to 2, "requiredRSSI" to -80)
        assertNotNull(helper.readCredentials(first))
        // Once identification has started with this advert, and again after its result is handled,
        // the same reader gets nothing.
        helper.onIdentificationStarted(first)
        assertNull(helper.readCredentials(first))
        helper.handleResult(first, 0)
        assertNull(helper.readCredentials(first))

        // Another serial number at the same address: the address is still recent.
        val sameAddress = advert(1, -60, "accessPolicy" to 2, "requiredRSSI" to -80, address = 1)
        // Only the serial number differs, so the address alone is enough to count the reader as
        // recent.
        assertNull(helper.readCredentials(sameAddress))
    }
}
