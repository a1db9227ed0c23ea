/*
 * Immutable holder pairing an int status with the characteristic it concerns; the characteristic
 * may be null, so callers must allow for its absence.
 */
package results;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.Nullable;

/**
 * The end of a read or write of a characteristic (or of its notification setting).
 */
public final class CharacteristicResult {
    private final int status;
    private final BluetoothGattCharacteristic characteristic;

    public CharacteristicResult(int status, @Nullable BluetoothGattCharacteristic characteristic) {
        this.status = status;
        this.characteristic = characteristic;
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
