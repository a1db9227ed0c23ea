/*
 * Runs whole Bluetooth identifications. BleReader advertises as a reader of a given family, the
 * app scans, connects and writes its identifier, and the screen hint shows the outcome. Each test
 * must call start() first, since it saves the server, launches MainActivity, starts the services
 * the app asked for and fetches the adapter.
 */
package com.dralevel.android.accessframework

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.widget.TextSwitcher
import android.widget.TextView
import com.mellelor.accessapp.MainActivity
import com.mellelor.accessapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import reader.BleReader
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BleIdentificationTest {
    private val guid = ByteArray(16) { (0x30 + it).toByte() }
    private val key = ByteArray(16) { (0x50 + it).toByte() }
    private lateinit var activity: MainActivity
    private lateinit var adapter: BluetoothAdapter

    private fun start() {
        val app = Phone.start()
        Phone.saveServer(guid, key)
        activity = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }.get()
        Phone.startRequestedServices()
        adapter = app.getSystemService(BluetoothManager::class.java).adapter
    }

    private fun hint() = (activity.findViewById<TextSwitcher>(R.id.text_switcher).currentView as TextView).text.toString()

    /** The reader advertises; the app connects and hands over the identifier, or not. */
    private fun identify(reader: BleReader, rssi: Int = -60): List<String> {
        reader.advertise(adapter, rssi)
        // Waiting for the reader alone is not enough, because the hint changes after the exchange.
        // The second wait lets the screen leave hint_wait.
        Phone.settleUntil { reader.finished }
        Phone.settleUntil { hint() != activity.getString(R.string.hint_wait) }
        return reader.log
    }

    @Test
    fun readersOfEveryFamilyGetTheIdentifierAndTheScreenShowsDone() {
        start()
        val id = Phone.ANDROID_ID.uppercase()
        for (family in 0..3) {
            // Each family gets its own address and serial number, so an earlier identification
            // does not make the app skip the next reader as recently seen.
            val reader = BleReader(family, guid, key, address = "C0:FF:EE:00:00:0$family", serialNumber = family)
            assertEquals(listOf("connected", "received identifier $id, answered status 0"), identify(reader))
            assertEquals(activity.getString(R.string.hint_success), hint())
        }
    }

    @Test
    fun readerStatusShowsItsErrorAndUnknownServerGetsNoConnection() {
        start()
        identify(BleReader(1, guid, key, status = 8))
        // Reader status 8 shows error_unexpected with 0x01000208, the code of
        // TransmissionException(1, 2, 8).
        assertEquals(activity.getString(R.string.error_unexpected) + "\nError code: 0x01000208", hint())

        // No saved server has this GUID. The app shows the unknown-device step and never connects,
        // so the reader's log stays empty.
        val unknown = BleReader(2, ByteArray(16), key, address = "C0:FF:EE:00:00:09", serialNumber = 9)
        unknown.advertise(adapter, -60)
        Phone.settleUntil { activity.findViewById<android.view.View>(R.id.button_next) != null }
        assertEquals(emptyList<String>(), unknown.log)
    }

    @Test
    fun scanFailureShowsItsToast() {
        start()
        BleReader(1, guid, key).failScans(adapter, 2)
        Phone.settleUntil { ShadowToast.shownToastCount() > 0 }
        // The toast shows the error code that the scan failed with, here 2.
        assertEquals(activity.getString(R.string.toast_error_start_scan, 2), ShadowToast.getTextOfLatestToast())
    }
}
