/*
 * Runs NFC identifications against AccessHostApduService. NfcReader plays a reader with a server
 * GUID, key, serial and properties, and tap() runs one exchange and returns a summary of it. The
 * tests check that summary together with the vibration pattern and the screen hint. start() saves
 * the server, launches MainActivity and creates the service, so it must come before any tap. Two
 * further tests check EncryptingOutputStream, and check that the HCE setting enables or disables
 * the service component.
 */
package com.dralevel.android.accessframework

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Vibrator
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import app.about.TransportSettings
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import com.mellelor.accessapp.MainActivity
import com.mellelor.accessapp.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import reader.NfcReader
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class NfcIdentificationTest {
    private val guid = ByteArray(16) { (0x40 + it).toByte() }
    private val key = ByteArray(16) { (0x70 + it).toByte() }
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var service: AccessHostApduService

    private fun start() {
        val app = Phone.start()
        Phone.saveServer(guid, key)
        controller = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }
        service = Robolectric.buildService(AccessHostApduService::class.java).create().get()
    }

    /**
     * Each tap uses its own serial number. key and guid default to the saved server's values, so
     * overriding either one gives a reader that the phone does not know or cannot answer
     * correctly.
     */
    private fun reader(serial: Int, properties: Int = 0, key: ByteArray = this.key, guid: ByteArray = this.guid) =
        NfcReader(guid, key, byteArrayOf(0, 0, 0, serial.toByte()), properties)

    private fun hint(): String {
        // Settles first so that the hint has caught up with the last exchange.
        Phone.settleUntil { true }
        return (controller.get().findViewById<TextSwitcher>(R.id.text_switcher).currentView as TextView).text.toString()
    }

    private fun string(id: Int) = controller.get().getString(id)

    @Test
    fun knownServerGetsTheIdentifierAndTheScreenShowsDone() {
        start()
        assertEquals("identifier ${Phone.ANDROID_ID.uppercase()}", reader(1).tap(service))
        // A success gives one vibration of 400 ms.
        assertArrayEquals(longArrayOf(0, 400), shadowOf(controller.get().getSystemService(Vibrator::class.java)).pattern)
        assertEquals(string(R.string.hint_success), hint())
    }

    @Test
    fun unknownServerIsRefusedWithAnAlertAndTheUnknownDeviceSteps() {
        start()
        assertEquals("the phone refused: status 1", reader(1, guid = ByteArray(16)).tap(service))
        // A refusal vibrates in several short pulses instead.
        assertArrayEquals(longArrayOf(0, 100, 100, 100, 100, 100), shadowOf(controller.get().getSystemService(Vibrator::class.java)).pattern)
        assertTrue(Phone.settleUntil { controller.get().findViewById<View>(R.id.button_next)?.isShown == true })
    }

    @Test
    fun wrongKeyFailsTheChallengeCheck() {
        start()
        assertEquals("challenge check failed: the phone has another key", reader(1, key = ByteArray(16)).tap(service))
    }

    @Test
    fun resetAndLinkLossReportTheirCodesAndRetryReturns() {
        start()
        assertEquals("reset 0: answer 00", reader(3).tap(service, NfcReader.Ending.Reset(0)))
        // Each reset reports its reason and gets answer 00. After the reset with reason 1, the
        // hint shows the wrong-password error with code 0x03020001.
        assertEquals("reset 1: answer 00", reader(1).tap(service, NfcReader.Ending.Reset(1)))
        assertEquals(string(R.string.error_wrong_password) + "\nError code: 0x03020001", hint())
        // The back button clears the error and returns to the bring-device hint.
        controller.get().findViewById<View>(R.id.back_button).performClick()
        assertEquals(string(R.string.hint_bring_device), hint())

        // Losing the link mid-exchange shows the moved-too-fast error with code 0x04000000.
        assertEquals("link lost", reader(2).tap(service, NfcReader.Ending.LinkLoss))
        assertEquals(string(R.string.error_nfc_phone_moved_fast) + "\nError code: 0x04000000", hint())
    }

    @Test
    fun sessionOutputFlushedMidwayDecryptsAsOneMessage() {
        val key = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(16))) }
        val output = ByteArrayOutputStream()
        // The flush comes after one byte. If it ended the cipher, that byte would be padded into a
        // block of its own, and a single decrypt of the whole output would not give back these 17
        // bytes.
        EncryptingOutputStream(output, cipher).use {
            it.write(0)
            it.flush()
            it.write(ByteArray(16) { 7 })
        }
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(16)))
        assertArrayEquals(byteArrayOf(0) + ByteArray(16) { 7 }, cipher.doFinal(output.toByteArray()))
    }

    @Test
    fun readerPropertiesAskForUnlockedSecureAndForegroundPhone() {
        start()
        val keyguard = shadowOf(controller.get().getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        // Each property is tried once failing and once passing, each time with a new serial. 1
        // needs the keyguard unlocked, 2 needs a secure keyguard, and 4 needs the activity
        // resumed.
        assertEquals("the phone refused: status 1", reader(1, properties = 1).tap(service))
        keyguard.setKeyguardLocked(false)
        assertTrue(reader(2, properties = 1).tap(service).startsWith("identifier"))

        keyguard.setIsKeyguardSecure(false)
        assertEquals("the phone refused: status 1", reader(3, properties = 2).tap(service))
        keyguard.setIsKeyguardSecure(true)
        assertTrue(reader(4, properties = 2).tap(service).startsWith("identifier"))

        controller.pause()
        assertEquals("the phone refused: status 1", reader(5, properties = 4).tap(service))
        controller.resume()
        assertTrue(reader(6, properties = 4).tap(service).startsWith("identifier"))
    }

    @Test
    fun cardServiceIsEnabledOnlyWhileTheNfcSettingIsOn() {
        val app = Phone.start()
        val component = ComponentName(app, AccessHostApduService::class.java)
        val settings = TransportSettings.getInstance(app)
        // Each change is followed by a settle, so the component state is read only after the
        // change has been applied.
        settings.isHceEnabled = false
        Phone.settleUntil { true }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(component))
        settings.isHceEnabled = true
        Phone.settleUntil { true }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(component))
    }
}
