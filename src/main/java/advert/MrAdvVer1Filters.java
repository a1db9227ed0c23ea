/*
 * Builds two manufacturer-data scan filters for version 1 adverts under id 0xFFFF: a 9-byte
 * pattern of version, major, minor and serial, and a 28-byte pattern that extends it with three
 * single bytes and a 16-byte key. Data and mask are written side by side through two
 * DataOutputStreams, so each field adds the same number of bytes to both. Every null argument
 * contributes zero bytes under a zero mask.
 */
package advert;

import android.bluetooth.le.ScanFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import logging.AppLogger;

/**
 * Helper class, which generates mandatory and masked Scan Filters for advertisements of
 * payload version 1, sent with manufacturer id 0xFFFF.
 * <p>
 * The first filter matches the version byte, major number, minor number and device serial number.
 * The second filter additionally matches the battery level, the TX power, the reserved byte and
 * the 16-byte beacon key. A null field gets a zero mask and so matches any value.
 */
public final class MrAdvVer1Filters {

    /**
     * Builds a pair of Scan Filters to search nearby MrAdv devices of payload version 1: 9 bytes,
     * then 28 bytes.
     */
    @NonNull
    public static Collection<ScanFilter> buildFilters(@Nullable Short major, @Nullable Short minor,
                                                      @Nullable Integer deviceSerialNumber,
                                                      @Nullable Byte batteryLevel, @Nullable Byte txPower,
                                                      @Nullable Byte reserved, @Nullable byte[] beaconPrivateKey) {
        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        // One builder serves both filters; the second setManufacturerData call replaces the first
        // pattern, and each build() takes the pattern current at that moment.
        final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayOutputStream mask = new ByteArrayOutputStream()) {
            final DataOutputStream outStream = new DataOutputStream(out);
            final DataOutputStream maskOutStream = new DataOutputStream(mask);

            // Version byte 1 is always matched, even when every other argument is null.
            outStream.write(1);
            maskOutStream.write(0xFF);
            outStream.writeShort(major == null ? 0 : major);
            maskOutStream.writeShort(major == null ? 0 : 0xFFFF);
            outStream.writeShort(minor == null ? 0 : minor);
            maskOutStream.writeShort(minor == null ? 0 : 0xFFFF);
            outStream.writeInt(deviceSerialNumber == null ? 0 : deviceSerialNumber);
            // The int literal 0xFFFFFFFF is -1, so writeInt emits four 0xFF bytes, big-endian like
            // every DataOutputStream write.
            maskOutStream.writeInt(deviceSerialNumber == null ? 0 : 0xFFFFFFFF);
            scanFilterBuilder.setManufacturerData(0xFFFF, out.toByteArray(), mask.toByteArray());
            scanFilters.add(scanFilterBuilder.build());

            // The streams are not reset: the second pattern appends to the 9 bytes already
            // written, so the first filter's fields are its prefix.
            for (Byte b : new Byte[]{batteryLevel, txPower, reserved}) {
                outStream.write(b == null ? 0 : b);
                maskOutStream.write(b == null ? 0 : 0xFF);
            }
            outStream.write(beaconPrivateKey == null ? new byte[16] : beaconPrivateKey);
            for (int i = 0; i < 16; i++) maskOutStream.write(beaconPrivateKey == null ? 0 : 0xFF);
            scanFilterBuilder.setManufacturerData(0xFFFF, out.toByteArray(), mask.toByteArray());
            scanFilters.add(scanFilterBuilder.build());
        } catch (IOException iox) {
            // On an IOException the list holds only the filters built before it.
            AppLogger.error("MRAdvVer1", "", iox);
        }

        return scanFilters;
    }
}
