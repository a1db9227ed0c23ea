package com.mellelor.accessapp

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import android.widget.CheckBox
import android.widget.TextSwitcher
import android.widget.TextView
import app.about.StartupLottieController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStartTest {

    @Test
    fun launchShowsIdentificationScreenWithFirstHint() {
        // Every phone has an ANDROID_ID before any app starts.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "4f2c9a1b7d3e5f60")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            setSystemFeature(PackageManager.FEATURE_NFC, true)
            setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // The Lottie compositions load on background threads and report on the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.findViewById<TextSwitcher>(R.id.text_switcher) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertTrue(StartupLottieController.isReady())
        val hint = activity.findViewById<TextSwitcher>(R.id.text_switcher).currentView as TextView
        assertEquals(app.getString(R.string.hint_bring_device), hint.text.toString())
        assertTrue(activity.findViewById<CheckBox>(R.id.nfc_state).isChecked)
        assertTrue(activity.findViewById<CheckBox>(R.id.bluetooth_state).isChecked)
    }
}
