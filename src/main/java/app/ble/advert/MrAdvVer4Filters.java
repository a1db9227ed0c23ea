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
 * the advertising service UUID and manufacturer id 1772, with version byte 3.
 * <p>
 * The first filter matches the version byte, major number, minor number, device serial number
 * and the flags byte. The second filter additionally matches the reserved byte and the 16-byte beacon key.
 * <p>
 * Any of these fields may be null; a null field gets a zero mask and so matches any value.
 */
public final class MrAdvVer4Filters {

    /**
     * Builds two filters with version byte 3. Null arguments, including each flag, match any
     * value. Returns 2 filters, or fewer if writing failed.
     */
    @NonNull
    public static Collection<ScanFilter> buildFilters(@Nullable Short major, @Nullable Short minor,
                                               @Nullable Integer deviceSerialNumber,
                                               @Nullable Boolean isVoltageOk,
                                               @Nullable Boolean isTechAssist,
                                               @Nullable Boolean isDualTx,
                                               @Nullable Boolean isDualBatt, @Nullable Boolean isPortal,
                                               @Nullable Byte rfu, @Nullable byte[] beaconPrivateKey) {
        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        // Set before either build, so both filters require this service UUID.
        scanFilterBuilder.setServiceUuid(ServiceUuids.MRADV_V2_ADV_SVC);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayOutputStream mask = new ByteArrayOutputStream() ) {
            final DataOutputStream outStream = new DataOutputStream(out);
            final DataOutputStream maskOutStream = new DataOutputStream(mask);

            // add version key to the mandatory test chain
            outStream.write(3);
            maskOutStream.write(0xFF);
            // add major number to mandatory test chain
            outStream.writeShort(major == null ? 0 : major);
            maskOutStream.writeShort(major == null ? 0 : 0xFFFF);
            // add minor number to mandatory test chain
            outStream.writeShort(minor == null ? 0 : minor);
            maskOutStream.writeShort(minor == null ? 0 : 0xFFFF);
            // add serial number to mandatory test chain
            outStream.writeInt(deviceSerialNumber == null ? 0 : deviceSerialNumber);
            maskOutStream.writeInt(deviceSerialNumber == null ? 0 : 0xFFFFFFFF);

            // add flags to mandatory test chain
            byte flValue = 0;
            // Each non-null flag sets its bit in the mask, and in the value only when true. Bits
            // 0x20 to 0x80 are never masked. Example: isVoltageOk=true, isDualTx=false and the
            // rest null give value 0x01 and mask 0x05.
            byte flValuemask = 0;
            if (isVoltageOk != null) {
                flValue |= isVoltageOk ? 0x01 : 0;
                flValuemask |= 0x01;
            }

            if (isTechAssist != null) {
                flValue |= isTechAssist ? 0x02 : 0;
                flValuemask |= 0x02;
            }

            if (isDualTx != null) {
                flValue |= isDualTx ? 0x04 : 0;
                flValuemask |= 0x04;
            }

            if (isDualBatt != null) {
                flValue |= isDualBatt ? 0x08 : 0;
                flValuemask |= 0x08;
            }

            if (isPortal != null) {
                flValue |= isPortal ? 0x10 : 0;
                flValuemask |= 0x10;
            }
            outStream.write(flValue);
            maskOutStream.write(flValuemask);

            // add filter with mandatory tests
            scanFilterBuilder.setManufacturerData(1772, out.toByteArray(),
                    mask.toByteArray());
            // First filter: 10 bytes of version, major, minor, serial and flags.
            scanFilters.add(scanFilterBuilder.build());

            // beacon key values and masks
            final byte[] zeroes = new byte[16];
            final byte[] ones = new byte[16];
            Arrays.fill(zeroes, (byte) 0);
            Arrays.fill(ones, (byte) 0xFF);

            // add reserved byte + beacon key
            outStream.write(rfu == null ? 0 : rfu);
            maskOutStream.write(rfu == null ? 0 : 0xFF);

            // The key must be 16 bytes to match the 16 mask bytes.
            outStream.write(beaconPrivateKey == null ? zeroes : beaconPrivateKey);
            maskOutStream.write(beaconPrivateKey == null ? zeroes : ones);

            // add this filter to the list
            scanFilterBuilder.setManufacturerData(1772, out.toByteArray(),
                    mask.toByteArray());
            // Second filter: the 10 bytes plus the reserved byte and 16 key bytes, 27 bytes in
            // all.
            scanFilters.add(scanFilterBuilder.build());
        } catch (IOException iox) {
            // Filters added before the exception stay in the list.
            AppLogger.error("MRAdvVer4", "", iox);
        }

        return scanFilters;
    }
}
