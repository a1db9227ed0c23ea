/*
 * Covers the Bluetooth side of the app. ScanResultConverter turns BleReader adverts into device
 * bundles, access exceptions carry their codes, SmartLeScanner shares one platform scan among many
 * callbacks, and ScanWorker averages signal strength. Scan results are built by hand from raw
 * advert bytes and pushed straight into the callback that the shadow BluetoothLeScanner recorded,
 * so no radio is involved.
 */
package ble

import advert.ScanResultConverter
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import app.ble.advert.ScanWorker
import error.AccessException
import java.util.UUID
import java.util.concurrent.Executors
import landedor.SmartLeScanner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import reader.BleReader
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class BleRulesTest {
    private val guid = ByteArray(16) { (0x30 + it).toByte() }

    /**
     * ScanRecord.parseFromBytes is not public, so it is reached by reflection to turn raw advert
     * bytes into a record.
     */
    private fun record(bytes: ByteArray) = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
        .invoke(null, bytes) as ScanRecord

    @Suppress("DEPRECATION")
    private fun result(record: ScanRecord, rssi: Int = -60, address: String = "C0:FF:EE:00:00:01") =
        ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos())

    @Test
    fun advertsOfEachFamilyGiveTheirSettingsAndForeignOnesNothing() {
        Phone.start()
        val expected = mapOf(
            0 to mapOf("accessPolicy" to 2, "requiredDistance" to 150, "normalizedRSSI" to -59),
            1 to mapOf("accessPolicy" to 2, "requiredRSSI" to -70),
            2 to mapOf("accessPolicy" to 2, "requiredRSSI" to -70),
            3 to mapOf("properties" to 5, "requiredRSSI" to -70),
        )
        for ((family, settings) in expected) {
            // major and minor carry the reader's settings. major 2 comes back as accessPolicy 2,
            // and for family 3 major 5 comes back as properties. minor 150 becomes
            // requiredDistance for family 0, and -70 becomes requiredRSSI for the other families.
            val reader = BleReader(family, guid, ByteArray(16), serialNumber = 0x01020304, major = if (family == 3) 5 else 2,
                minor = if (family == 0) 150 else -70)
            val info = ScanResultConverter.toDeviceInfo(result(reader.scanRecord()))!!.toBundle()
            assertEquals(family, info.getInt("advVerCode"))
            assertEquals(0, info.getInt("infoSource"))
            // serialNumber 0x01020304 comes back as the bytes 1, 2, 3, 4, most significant first.
            assertArrayEquals(byteArrayOf(1, 2, 3, 4), info.getByteArray("serialNumber"))
            assertArrayEquals(guid, info.getByteArray("serverGUID"))
            // Int.MIN_VALUE as the default makes a missing key fail the check instead of reading
            // as 0.
            settings.forEach { (key, value) -> assertEquals(key, value, info.getInt(key, Int.MIN_VALUE)) }
        }
        // Another maker's manufacturer data (0x004C) and an MrAdv version this app does not know.
        assertNull(ScanResultConverter.toDeviceInfo(result(record(byteArrayOf(2, 1, 6, 5, 0xFF.toByte(), 0x4C, 0, 1, 2)))))
        assertNull(ScanResultConverter.toDeviceInfo(result(record(byteArrayOf(4, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 9)))))
    }

    @Test
    fun accessErrorsCarryCategoryInterfaceAndReason() {
        val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0)
        // Each code is compared whole. TransmissionException(1, 2, 8) must give 0x01000208, the
        // same code BleIdentificationTest shows for a reader that answers status 8.
        assertEquals(0x02000001, AccessException(null, 2, 0, 1).code)
        assertEquals(0x01000208, TransmissionException(1, 2, 8).code)
        assertEquals(0x02000102, TransmissionException(null, 2, 1, 2).code)
        assertEquals(0x02000002, GattStatusException("status 133").code)
        assertEquals(0x02000004, AttributeNotFoundException("no service").code)
        assertEquals(0x02000005, CredentialStoreFactory(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY).code)
    }

    @Test
    fun scannerRunsOneScanForAllFiltersAndMatchesMergedManufacturerData() {
        val app = Phone.start()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val scanner = SmartLeScanner.getInstance(app, Executors.newSingleThreadScheduledExecutor())
        val heard = HashMap<String, Int>()
        fun callback(name: String) = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                heard[name] = (heard[name] ?: 0) + 1
            }
        }
        val mrAdv = ScanFilter.Builder().setManufacturerData(0xFFFF, byteArrayOf(2, 0, 0, 0, 0, 0x11, 0x22), byteArrayOf(-1, 0, 0, 0, 0, -1, -1)).build()
        val other = ScanFilter.Builder().setManufacturerData(1772, byteArrayOf(3)).build()
        scanner.registerCallback(setOf(mrAdv), ScanSettings.SCAN_MODE_LOW_POWER, callback("mrAdv"))
        // Time moves on between the two registrations, and the second must still end up in the
        // same single platform scan.
        SystemClock.sleep(7_000)
        scanner.registerCallback(setOf(other), ScanSettings.SCAN_MODE_LOW_LATENCY, callback("other"))

        val scans = shadowOf(adapter.bluetoothLeScanner).activeScans
        assertEquals(1, scans.size)
        // Both filters sit in one platform scan, and its mode is the faster of the two requested,
        // LOW_LATENCY.
        assertEquals(2, scans.single().scanFilters().size)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scans.single().scanSettings()!!.scanMode)

        // The version and major come in one segment, the rest of the data in another of the same id.
        val split = record(byteArrayOf(6, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 2, 0, 0,
            7, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0, 0, 0x11, 0x22))
        // The single recorded platform callback receives the result. SmartLeScanner must pass it
        // on only to the callbacks whose filters match.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(split))
        // Merged, the two segments give 2,0,0,0,0,0x11,0x22. That meets the mrAdv mask, which
        // wants first byte 2 and last two bytes 0x11 0x22. The other filter asks for id 1772, so
        // it hears nothing.
        assertEquals(mapOf("mrAdv" to 1), heard)
    }

    @Test
    fun scannerTakesNewFiltersAfterBluetoothReturnsAndServesCallbacksThatLeaveOrTakeAll() {
        val app = Phone.start()
        val leScanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        val scanner = SmartLeScanner.getInstance(app, Executors.newSingleThreadScheduledExecutor())
        val heard = ArrayList<String>()
        fun callback(name: String) = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                heard.add(name)
                // Every callback except "all" unregisters itself from inside onScanResult. The
                // scanner must therefore cope with its callback set changing while it is
                // dispatching.
                if (name != "all") scanner.unregisterCallback(this)
            }
        }
        fun address(n: Int) = ScanFilter.Builder().setDeviceAddress("C0:FF:EE:00:00:0$n").build()
        scanner.registerCallback(setOf(address(1)), ScanSettings.SCAN_MODE_LOW_LATENCY, callback("first"))
        // Bluetooth is switched on again after the first registration, and filters registered
        // afterwards must still reach the platform scan.
        Phone.bluetooth(true)
        Phone.settleUntil { true }
        SystemClock.sleep(7_000)
        scanner.registerCallback(setOf(address(2)), ScanSettings.SCAN_MODE_LOW_LATENCY, callback("a"))
        scanner.registerCallback(setOf(address(2)), ScanSettings.SCAN_MODE_LOW_LATENCY, callback("b"))
        // a and b use equal filters, so the scan holds only two filters: address 1 and address 2.
        assertEquals(2, shadowOf(leScanner).activeScans.single().scanFilters().size)
        SystemClock.sleep(7_000)
        // An empty filter set means this callback receives every result.
        scanner.registerCallback(emptySet(), ScanSettings.SCAN_MODE_LOW_LATENCY, callback("all"))

        val record = BleReader(1, guid, ByteArray(16)).scanRecord()
        shadowOf(leScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            result(record, address = "C0:FF:EE:00:00:02"))
        // The result comes from address 2. a and b match it, "all" takes everything, and "first"
        // does not match. The list is sorted because the order of delivery is not fixed.
        assertEquals(listOf("a", "all", "b"), heard.sorted())
    }

    @Test
    fun scanWorkerReportsTheAverageOfEachFullWindow() {
        val app = Phone.start()
        val reported = ArrayList<Float>()
        // 3 is the window size. Once three readings of a device are in, each new reading reports
        // the average of the last three.
        val worker = object : ScanWorker(app, Executors.newSingleThreadScheduledExecutor(), 3) {
            override fun onDeviceRssi(result: ScanResult, rssi: Float) {
                reported.add(rssi)
            }

            override fun onScanError(error: Int) = Unit
        }
        worker.startScan(listOf(ScanFilter.Builder().build()))
        val callback = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.single()
        val record = BleReader(1, guid, ByteArray(16)).scanRecord()
        for (rssi in listOf(-60, -70, -65, -90)) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(record, rssi))
        // -60, -70 and -65 average to -65. Adding -90 averages -70, -65 and -90 to -75.
        assertEquals(listOf(-65f, -75f), reported)

        worker.forgetDevice(result(record).device)
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(record, -50))
        // forgetDevice clears the history, so one new reading fills no window and nothing more is
        // reported.
        assertEquals(2, reported.size)
    }
}
