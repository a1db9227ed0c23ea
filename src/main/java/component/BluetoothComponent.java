/*
 * Ties a protocol part to its GattConnection and an interface code. Subclasses override
 * onCharacteristicChanged, which the connection calls from its GATT callback for every
 * notification.
 */
package component;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import connection.GattConnection;

/**
 * A protocol part that works over one GATT connection and hears its notifications from the
 * moment it is made until {@link GattConnection#removeComponent} drops it.
 */
public abstract class BluetoothComponent {
    private final GattConnection connection;
    private final int interfaceCode;

    protected BluetoothComponent(@NonNull GattConnection connection, int interfaceCode) {
        this.connection = connection;
        this.interfaceCode = interfaceCode;
        // Registration happens here, so a subclass receives notifications from the end of this
        // constructor on.
        connection.addComponent(this);
    }

    @NonNull
    public GattConnection getConnection() {
        return connection;
    }

    public int getInterfaceCode() {
        return interfaceCode;
    }

    /** Called with each notified characteristic, its value already set. */
    public void onCharacteristicChanged(@NonNull BluetoothGattCharacteristic characteristic) {
    }
}
