/*
 * Keeps an immutable snapshot of discovered services with their status and answers two lookups: a
 * service by UUID, and whether a characteristic's CCCD currently holds the notification-enable
 * value.
 */
package results;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The services that an attribute discovery found.
 */
public final class DiscoveryResult {
    /** The Client Characteristic Configuration descriptor, which switches notifications. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final int status;
    private final List<BluetoothGattService> services;

    public DiscoveryResult(int status, @NonNull List<BluetoothGattService> services) {
        this.status = status;
        // Copies the list so later changes to the caller's list do not show here; the service
        // objects themselves are shared.
        this.services = new ArrayList<>(services);
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    public BluetoothGattService getService(@NonNull UUID uuid) {
        // Linear scan: with duplicate UUIDs the first service wins, and no match gives null.
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) return service;
        }
        return null;
    }

    /** True when the characteristic's CCCD holds the value that enables notifications. */
    public boolean isNotificationEnabled(@NonNull BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        // Compares the descriptor's locally held value, so a null value or the indication value 02
        // 00 both count as not enabled.
        return cccd != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }
}
