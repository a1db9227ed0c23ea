package app.ble.advert;

import android.bluetooth.le.ScanFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import logging.AppLogger;

/**
 * Helper class, which generates mandatory and masked Scan Filters for advertisements of
 * payload version 2, sent with manufacturer id 0xFFFF.
 * <p>
 * The first filter matches the version byte, major number, minor number and device serial number.
 * The second filter additionally matches the battery level, the reserved byte and the 16-byte beacon key.
 * <p>
 * Any of these fields may be null; a null field gets a zero mask and so matches any value.
 */
public final class MrAdvVer2Filters {

    /**
     * Builds a pair of Scan Filters to search nearby MrAdv devices of payload version 2.
     * @param major beacon major number (nullable)
     * @param minor beacon minor number (nullable = any)
     * @param deviceSerialNumber beacon device serial number (nullable)
     * @param batteryLevel device battery level (nullable)
     * @param reserved reserved byte (nullable)
     * @param beaconPrivateKey 16-byte beacon key (nullable)
     * @return a collection of 2 Scan Filters, or fewer if writing the filter data failed
     */
    @NonNull
    public static Collection<ScanFilter> buildFilters(@Nullable Short major, @Nullable Short minor,
                                               @Nullable Integer deviceSerialNumber,
                                               @Nullable Byte batteryLevel, @Nullable Byte reserved,
                                               @Nullable byte[] beaconPrivateKey) {
        // The builder is reused for both filters. The second setManufacturerData call replaces the
        // data and mask, and a filter already built keeps its own.
        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

        // out and mask must be the same length after every step, because ScanFilter.Builder
        // rejects a mask whose length differs from the data. DataOutputStream writes big-endian. A
        // null field writes 0 under a 0 mask, so its value bytes never count.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayOutputStream mask = new ByteArrayOutputStream() ) {
            final DataOutputStream outStream = new DataOutputStream(out);
            final DataOutputStream maskOutStream = new DataOutputStream(mask);

            // add version key to the mandatory test chain
            outStream.write(2);
            maskOutStream.write(0xFF);
            // add major number to mandatory test chain
            outStream.writeShort(major == null ? 0 : major);
            // writeShort keeps the low 16 bits, so the mask bytes are FF FF.
            maskOutStream.writeShort(major == null ? 0 : 0xFFFF);
            // add minor number to mandatory test chain
            outStream.writeShort(minor == null ? 0 : minor);
            maskOutStream.writeShort(minor == null ? 0 : 0xFFFF);
            // add serial number to mandatory test chain
            outStream.writeInt(deviceSerialNumber == null ? 0 : deviceSerialNumber);
            maskOutStream.writeInt(deviceSerialNumber == null ? 0 : 0xFFFFFFFF);

            // add filter with mandatory tests
            scanFilterBuilder.setManufacturerData(0xFFFF, out.toByteArray(),
                    mask.toByteArray());
            // The first filter covers 9 bytes: 1 version, 2 major, 2 minor and 4 serial.
            scanFilters.add(scanFilterBuilder.build());

            // add battery level
            outStream.write(batteryLevel == null ? 0 : batteryLevel);
            maskOutStream.write(batteryLevel == null ? 0 : 0xFF);

            // add reserved byte
            outStream.write(reserved == null ? 0 : reserved);
            maskOutStream.write(reserved == null ? 0 : 0xFF);

            // add beacon key
            final byte[] zeroes = new byte[16];
            final byte[] ones = new byte[16];
            Arrays.fill(zeroes, (byte) 0);
            Arrays.fill(ones, (byte) 0xFF);
            // beaconPrivateKey must be exactly 16 bytes. Any other length no longer matches the 16
            // mask bytes written next.
            outStream.write(beaconPrivateKey == null ? zeroes : beaconPrivateKey);
            maskOutStream.write(beaconPrivateKey == null ? zeroes : ones);

            // add this filter to the list
            scanFilterBuilder.setManufacturerData(0xFFFF, out.toByteArray(),
                    mask.toByteArray());
            // The streams are not reset, so the second filter holds the 9 bytes above plus
            // battery, reserved and key: 27 bytes.
            scanFilters.add(scanFilterBuilder.build());
        } catch (IOException iox) {
            // The list keeps any filter added before the exception, so callers may receive 0 or 1
            // filters.
            AppLogger.error("MRAdvVer2", "", iox);
        }

        return scanFilters;
    }
}
