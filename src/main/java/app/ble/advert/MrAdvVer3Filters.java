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
import uuids.ServiceUuids;

/**
 * Helper class, which generates mandatory and masked Scan Filters for advertisements carrying
 * the advertising service UUID and manufacturer id 1772, with version byte 2.
 * <p>
 * The first filter matches the version byte, major number, minor number and device serial number.
 * The second filter additionally matches the battery level, the reserved byte and the 16-byte beacon key.
 * <p>
 * Any of these fields may be null; a null field gets a zero mask and so matches any value.
 */
public final class MrAdvVer3Filters {

    /**
     * Same byte layout and version byte 2 as MrAdvVer2Filters. These filters differ only by
     * manufacturer id 1772 and the required service UUID. Returns 2 filters, or fewer if writing
     * failed.
     */
    @NonNull
    public static Collection<ScanFilter> buildFilters(@Nullable Short major, @Nullable Short minor,
                                               @Nullable Integer deviceSerialNumber,
                                               @Nullable Byte batteryLevel, @Nullable Byte reserved,
                                               @Nullable byte[] beaconPrivateKey) {
        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        // Set once before either build, so both filters also require this service UUID.
        scanFilterBuilder.setServiceUuid(ServiceUuids.MRADV_V2_ADV_SVC);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayOutputStream mask = new ByteArrayOutputStream() ) {
            final DataOutputStream outStream = new DataOutputStream(out);
            final DataOutputStream maskOutStream = new DataOutputStream(mask);

            // add version key to the mandatory test chain
            outStream.write(2);
            maskOutStream.write(0xFF);
            // add major number to mandatory test chain
            outStream.writeShort(major == null ? 0 : major);
            maskOutStream.writeShort(major == null ? 0 : 0xFFFF);
            // add minor number to mandatory test chain
            outStream.writeShort(minor == null ? 0 : minor);
            maskOutStream.writeShort(minor == null ? 0 : 0xFFFF);
            // add serial number to mandatory test chain
            outStream.writeInt(deviceSerialNumber == null ? 0 : deviceSerialNumber);
            // 0xFFFFFFFF is int -1, so all four serial mask bytes are FF.
            maskOutStream.writeInt(deviceSerialNumber == null ? 0 : 0xFFFFFFFF);

            // add filter with mandatory tests
            scanFilterBuilder.setManufacturerData(1772, out.toByteArray(),
                    mask.toByteArray());
            // First filter: 9 bytes of version, major, minor and serial.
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
            // The key must be 16 bytes to match the 16 mask bytes.
            outStream.write(beaconPrivateKey == null ? zeroes : beaconPrivateKey);
            maskOutStream.write(beaconPrivateKey == null ? zeroes : ones);

            // add this filter to the list
            scanFilterBuilder.setManufacturerData(1772, out.toByteArray(),
                    mask.toByteArray());
            // Second filter: the same 9 bytes plus battery, reserved and key, 27 bytes in all.
            scanFilters.add(scanFilterBuilder.build());
        } catch (IOException iox) {
            // Filters added before the exception stay in the list.
            AppLogger.error("MRAdvVer3", "", iox);
        }

        return scanFilters;
    }
}
