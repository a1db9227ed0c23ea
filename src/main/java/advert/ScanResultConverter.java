/*
 * Decodes a scan result's merged manufacturer data into a DeviceInfo, or null when no known advert
 * layout is present. The family is picked from the id, the version byte and a minimum length. One
 * big-endian pass then reads major, minor and serial, the GUID is copied from an offset that
 * depends on the family, and the settings bundle is filled under keys the family selects.
 */
package advert;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralevel.android.mrframework.DeviceInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

import landedor.ScanFilterKt;

/**
 * Turns a reader's advert into {@link DeviceInfo}. The family ("advVerCode") comes from the
 * manufacturer id and the version byte of the merged manufacturer data: 0xFFFF with version 1 is
 * family 0, 0xFFFF with 2 is family 1, 1772 with 2 is family 2 and 1772 with 3 is family 3.
 * <p>
 * Every family carries major(2) minor(2) serial(4) ... and a 16-byte field, the server GUID. The
 * reader's settings ride in major and minor: major is the access policy (families 0 to 2) or the
 * properties (family 3); minor, a signed 16-bit number, is the required distance in cm (family 0)
 * or the required RSSI in dBm (families 1 to 3). Family 0's signed TX power byte is the RSSI
 * at zero distance ("normalizedRSSI").
 */
public final class ScanResultConverter {
    private static final int MANUFACTURER_MRADV = 0xFFFF;
    private static final int MANUFACTURER_MRADV_SVC = 1772;

    private ScanResultConverter() {
    }

    /** @return the advert's device info, or null for an advert of no known family */
    @Nullable
    public static DeviceInfo toDeviceInfo(@NonNull ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) return null;
        SparseArray<byte[]> manufacturerData = ScanFilterKt.getMergedManufacturerData(record);
        byte[] mrAdv = manufacturerData.get(MANUFACTURER_MRADV);
        byte[] svcAdv = manufacturerData.get(MANUFACTURER_MRADV_SVC);
        int family;
        byte[] data;
        // The 0xFFFF data is tried first, so it wins when a record carries both ids. Family 0
        // needs 28 bytes because its GUID ends at index 27; the others need 27.
        if (mrAdv != null && mrAdv.length >= 28 && mrAdv[0] == 1) {
            family = 0;
            data = mrAdv;
        } else if (mrAdv != null && mrAdv.length >= 27 && mrAdv[0] == 2) {
            family = 1;
            data = mrAdv;
        } else if (svcAdv != null && svcAdv.length >= 27 && (svcAdv[0] == 2 || svcAdv[0] == 3)) {
            // Here the family equals the version byte, 2 or 3.
            family = svcAdv[0];
            data = svcAdv;
        } else {
            return null;
        }

        // Reading starts after the version byte: major comes from indexes 1 and 2, minor from 3
        // and 4, and the serial from 5 to 8.
        ByteBuffer buffer = ByteBuffer.wrap(data, 1, data.length - 1);
        // Masking makes major unsigned, so bytes 0xFF 0xFF give 65535; minor stays signed, so 0xFF
        // 0x9C gives -100.
        int major = buffer.getShort() & 0xFFFF;
        short minor = buffer.getShort();
        byte[] serial = new byte[4];
        buffer.get(serial);
        // Family 0: battery, TX power, reserved; families 1 and 2: battery, reserved; family 3:
        // flags, reserved. The GUID follows.
        int guidOffset = family == 0 ? 12 : 11;
        byte[] guid = Arrays.copyOfRange(data, guidOffset, guidOffset + 16);

        Bundle settings = new Bundle();
        settings.putInt(family == 3 ? "properties" : "accessPolicy", major);
        settings.putInt(family == 0 ? "requiredDistance" : "requiredRSSI", minor);
        // Index 10 is family 0's TX power byte; the signed byte widens to an int, so 0xC5 is
        // stored as -59.
        if (family == 0) settings.putInt("normalizedRSSI", data[10]);
        return new DeviceInfo(result.getDevice(), family, serial, guid, settings);
    }
}
