/*
 * Matches a ScanFilter against a ScanResult in this code, looking up manufacturer data only after
 * every segment with the same company id has been joined, so a pattern may span segments. matches
 * checks the filter's criteria in order and returns at the first miss. The private helpers compare
 * byte data by prefix under optional masks, and compare UUIDs whole or masked.
 * getMergedManufacturerData walks the raw advertising structures of the record.
 */
package landedor

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import android.util.SparseArray
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Check if this scan filter matches a result, using the merged manufacturer data
 * of the result's scan record.
 */
fun ScanFilter.matches(result: ScanResult?): Boolean {
    // A null result never matches.
    if (result == null) return false

    val device = result.device

    // The address is compared as an exact string; a filter with an address never matches a result
    // without a device.
    if (this.deviceAddress != null && (device == null || this.deviceAddress != device.address))
        return false

    val scanRecord = result.scanRecord

    // Every criterion other than the address needs a scan record, so an address-only filter can
    // still match without one.
    if (scanRecord == null && (this.deviceName != null ||
        this.serviceUuid != null ||
        this.manufacturerData != null ||
        this.serviceData != null)) return false

    // Device-based filters
    val deviceName = scanRecord?.deviceName

    // Names must be exactly equal, case included; a record without a name fails any name filter.
    if (this.deviceName != null && this.deviceName != deviceName) return false

    // Scan record filters
    val serviceUuids = scanRecord?.serviceUuids

    // A filter with a service UUID fails when the record lists no UUIDs.
    if (this.serviceUuid != null && !matchesServiceUuid(
            this.serviceUuid, this.serviceUuidMask, serviceUuids
        )
    ) return false

    if (this.serviceDataUuid != null) {
        if (scanRecord == null) return false
        // A record without service data for that UUID fails, since matchesData rejects null.
        if (!matchesData(
                this.serviceData!!,
                this.serviceDataMask,
                scanRecord.getServiceData(this.serviceDataUuid)
            )
        ) return false
    }
    // manufacturerId is negative when no manufacturer filter is set. This is the last check, so
    // its result is returned directly.
    if (this.manufacturerId >= 0) {
        if (scanRecord == null) return false
        // getMergedManufacturerData() added by this library instead of getManufacturerData(int)
        val mergedManufacturerData = scanRecord.getMergedManufacturerData()
        // This is a prefix match against the joined data, so the 9-byte version 1 pattern matches
        // a 28-byte advert.
        return matchesData(
            this.manufacturerData!!,
            this.manufacturerDataMask,
            mergedManufacturerData.get(this.manufacturerId)
        )
    }
    return true
}

/**
 * Manufacturer specific data of this record by company identifier, with the data of
 * segments sharing a company identifier concatenated.
 */
fun ScanRecord.getMergedManufacturerData(): SparseArray<ByteArray> {
    val output = SparseArray<ByteArray>()
    // Without raw bytes the array is empty, so lookups return null rather than failing.
    if (this.bytes == null || this.bytes.isEmpty()) return output

    // Little-endian so the 2-byte company identifier reads in Bluetooth byte order. For example,
    // bytes 0x34 0x12 read as 0x1234.
    val buffer = ByteBuffer.wrap(this.bytes)
        .order(ByteOrder.LITTLE_ENDIAN)

    // Each pass reads one length-type-data structure; the position always advances, so the loop
    // ends.
    while (buffer.hasRemaining()) {
        // The length byte is unsigned (0..255) and counts the type byte plus the data.
        val segmentLengthValue = buffer.get().toUByte().toInt()
        if (segmentLengthValue == 0) continue // we can skip if length is 0
        // On a truncated record, parsing stops and the segments read so far are kept.
        if (buffer.remaining() < segmentLengthValue) return output // truncated advertisement
        val segmentType = buffer.get() // segment type
        if (segmentType != 0xFF.toByte()) { // not manufacturer specific data
            // Reading into a throwaway array skips the rest of the structure, which is the length
            // minus the type byte.
            buffer.get(ByteArray(segmentLengthValue - 1)) // skip
            continue
        }
        if (segmentLengthValue < 3) { // too short to hold a company identifier
            buffer.get(ByteArray(segmentLengthValue - 1)) // skip
            continue
        }
        // toUShort() keeps identifiers above 0x7FFF positive.
        val manufacturerId = buffer.getShort().toUShort().toInt()
        // Length minus type byte and 2-byte identifier. For example, length 6 leaves 3 data bytes.
        val manufacturerData = ByteArray(segmentLengthValue - 3)
        buffer.get(manufacturerData)
        // Later segments are appended after earlier ones with the same identifier.
        output.get(manufacturerId)?.let {
            // Concatenation builds a new array; segments of 3 and 5 bytes under one id give 8.
            output.put(manufacturerId, it + manufacturerData)
        } ?: output.put(manufacturerId, manufacturerData)
    }
    return output
}

// MARK: Matching implementation

/**
 * Utility, masks two longs and compares result.
 */
private fun masksEqual(a: Long, b: Long, mask: Long): Boolean {
    return (a and mask) == (b and mask)
}

/**
 * Helper utility matching [data] against [parsedData], under [dataMask] if one is given.
 */
private fun matchesData(data: ByteArray, dataMask: ByteArray?, parsedData: ByteArray?): Boolean {
    // Matching is by prefix: parsed data may be longer than the pattern but not shorter.
    if (parsedData == null || parsedData.size < data.size)
        return false
    if (dataMask == null) {
        // Without a mask, each pattern byte must equal the parsed byte at the same index.
        for (i in data.indices) {
            if (parsedData[i] != data[i]) {
                return false
            }
        }
        return true
    }
    // Both bytes in each comparison widen with the same sign extension, so the bits above the low
    // byte agree whenever the masked low bytes do.
    for (i in data.indices) {
        // Only bits set in the mask are compared. For example, mask 0xF0 with data 0x50 matches
        // parsed 0x5A.
        if (dataMask[i].toInt() and parsedData[i].toInt() != dataMask[i].toInt() and data[i].toInt()) {
            return false
        }
    }
    return true
}

/**
 * Helper utility matching an [uuid] to a [parcelUuid], under [parcelUuidMask] if one is given.
 */
private fun matchesUuid(uuid: UUID, parcelUuid: UUID, parcelUuidMask: UUID?): Boolean {
    // Without a mask the UUIDs must be equal in full. With one, both 64-bit halves are compared
    // under it, and a zero mask bit ignores that bit.
    return if (parcelUuidMask == null) {
        uuid == parcelUuid
    } else (masksEqual(uuid.leastSignificantBits, parcelUuid.leastSignificantBits, parcelUuidMask.leastSignificantBits) &&
        masksEqual(uuid.mostSignificantBits, parcelUuid.mostSignificantBits, parcelUuidMask.mostSignificantBits))
}

/**
 * Matcher helper for service UUID filter.
 */
private fun matchesServiceUuid(
    uuid: ParcelUuid?,
    parcelUuidMask: ParcelUuid?,
    uuids: List<ParcelUuid>?
): Boolean {
    // No service UUID in the filter matches anything. Otherwise a single advertised UUID matching
    // is enough.
    if (uuid == null) return true
    // A filter UUID fails against a record that lists no UUIDs.
    if (uuids == null) return false
    for (parcelUuid in uuids) {
        // Scanning stops at the first advertised UUID that matches.
        if (matchesUuid(uuid.uuid, parcelUuid.uuid, parcelUuidMask?.uuid)) return true
    }
    return false
}
