/*
 * Exception for a characteristic that lacks required property bits. Its message shows the
 * characteristic's UUID and both property masks in hex, and its code is 0x02000005.
 */
package ble;

import android.bluetooth.BluetoothGattCharacteristic;

/** A characteristic that lacks the properties the identification needs. */
public final class CredentialStoreFactory extends TransmissionException {
    public CredentialStoreFactory(BluetoothGattCharacteristic characteristic, int neededProperties) {
        super(String.format("Characteristic %s has properties 0x%x, needs 0x%x", characteristic.getUuid(),
                characteristic.getProperties(), neededProperties), 2, 5);
    }
}
