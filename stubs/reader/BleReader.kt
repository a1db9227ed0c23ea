package reader

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for an access reader with Bluetooth LE (a device, not part of the app). It advertises
 * in one of the four MrAdv families (0 to 3) with its serial number, server GUID and settings, and
 * answers the app's GATT client as the identification protocol 1 (family 0) or 2 (the others)
 * asks: it decrypts the request with the server key, checks it is [2][identifier] and answers with
 * [status]. It works behind Robolectric's Bluetooth shadows; its radio is a thread of its own.
 */
class BleReader(
    private val family: Int,
    private val serverGuid: ByteArray,
    private val serverKey: ByteArray,
    private val status: Int = 0,
    address: String = "C0:FF:EE:00:00:01",
    private val serialNumber: Int = 0x00C0FFEE,
    /** Access policy (families 0 to 2) or properties (family 3). */
    private val major: Int = if (family == 3) 0 else 2,
    /** Required distance in cm (family 0) or required RSSI in dBm. */
    private val minor: Int = if (family == 0) 200 else -80,
    private val txPower: Int = -59,
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** What the reader saw, for its owner to tell. */
    val log = ArrayList<String>()

    @Volatile
    var finished = false
        private set

    private val radio = Executors.newSingleThreadExecutor { Thread(it, "BleReaderRadio").apply { isDaemon = true } }
    private val service: BluetoothGattService
    private val command: BluetoothGattCharacteristic
    private val response: BluetoothGattCharacteristic

    init {
        val v1 = family == 0
        val serviceUuid = UUID.fromString(if (v1) "27690000-9b86-1bb1-8349-b4bafd3f939d" else "27692000-9b86-1bb1-8349-b4bafd3f939d")
        service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        fun characteristic(n: Int, properties: Int) = BluetoothGattCharacteristic(derive(serviceUuid, n), properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            it.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }
        if (v1) {
            command = characteristic(1, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
            response = characteristic(2, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ)
        } else {
            command = characteristic(1, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_READ)
            response = command
        }
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Sends the advert with this RSSI to every running scan, [times] times (the app averages 10). */
    fun advertise(adapter: BluetoothAdapter, rssi: Int, times: Int = 10) {
        val record = scanRecord()
        repeat(times) {
            @Suppress("DEPRECATION")
            val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings_ALL_MATCHES, result) }
        }
    }

    /** Fails every running scan with the error code, as the Bluetooth stack may. */
    fun failScans(adapter: BluetoothAdapter, errorCode: Int) {
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach(fun(callback: ScanCallback) = callback.onScanFailed(errorCode))
    }

    /** The advert as the Bluetooth stack hands it on (ScanRecord's parser is hidden). */
    fun scanRecord(): ScanRecord = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
        .invoke(null, advert()) as ScanRecord

    /** The advert: flags, the family's manufacturer data and, for families 2 and 3, the service UUID. */
    private fun advert(): ByteArray {
        val data = ByteBuffer.allocate(28).put(if (family == 0) 1 else if (family == 3) 3 else 2)
            .putShort(major.toShort()).putShort(minor.toShort()).putInt(serialNumber).put(90)
        if (family == 0) data.put(txPower.toByte())
        data.put(0).put(serverGuid)
        val payload = data.array().copyOf(data.position())
        val id = if (family < 2) 0xFFFF else 1772
        val manufacturer = byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), id.toByte(), (id shr 8).toByte()) + payload
        val flags = byteArrayOf(2, 1, 6)
        if (family < 2) return flags + manufacturer
        val uuid = UUID.fromString("27691000-9b86-1bb1-8349-b4bafd3f939d")
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        return flags + byteArrayOf(17, 7) + uuidBytes + manufacturer
    }

    /** A new GATT client: the reader serves its service and answers through a wrapped callback. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(command)
        shadow.allowCharacteristicNotification(response)
        shadow.setGattCallback(Peer(app))
        log.add("connected")
        radio.execute { shadow.notifyConnection(device.address) }
    }

    private inner class Peer(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        /**
         * Always reports an MTU of 247 to the app, whatever size it asked for, whereas on a real
         * link Android reports the MTU the two sides actually negotiated, which depends on that
         * request.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, 247, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val written = characteristic.value.copyOf()
            app.onCharacteristicWrite(gatt, characteristic, status)
            val answer = answer(written) ?: return
            radio.execute {
                response.value = answer
                app.onCharacteristicChanged(gatt, response, answer)
            }
        }
    }

    /** The reader's answer to a command, or null for none. */
    private fun answer(written: ByteArray): ByteArray? {
        if (family == 0) {
            return when (written[0].toInt()) {
                0 -> byteArrayOf(0)
                1 -> byteArrayOf(check(written.copyOfRange(1, written.size)))
                else -> null
            }
        }
        val code = ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN).short
        if (written[2].toInt() != 1) return null
        return ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).putShort(code).put(check(written.copyOfRange(3, written.size))).array()
    }

    /** Decrypts the request with the server key; a request that is not [2][identifier] gets status 0x80. */
    private fun check(encrypted: ByteArray): Byte {
        val request = try {
            Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(serverKey, "AES"), IvParameterSpec(ByteArray(16)))
                doFinal(encrypted)
            }
        } catch (e: java.security.GeneralSecurityException) {
            byteArrayOf()
        }
        finished = true
        if (request.size < 2 || request[0] != 2.toByte()) {
            log.add("received an unreadable request")
            return 0x80.toByte()
        }
        log.add("received identifier ${NfcReader.hex(request.copyOfRange(1, request.size))}, answered status $status")
        return status.toByte()
    }

    companion object {
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val ScanSettings_ALL_MATCHES = 1

        private fun derive(base: UUID, n: Int) = UUID(base.mostSignificantBits and (0xFFFFL shl 32).inv() or (n.toLong() shl 32), base.leastSignificantBits)
    }
}
