package bluetooth;

import androidx.annotation.NonNull;

import ble.TransmissionException;
import component.BluetoothComponent;
import connection.GattConnection;
import session.Session;

/**
 * Basic abstract identification component.
 */
public abstract class BaseIdComponent extends BluetoothComponent {

    /**
     * @param transport client's connection to device.
     * @param id        identification protocol id.
     */
    BaseIdComponent(@NonNull GattConnection transport, int id) {
        // Both arguments go unchanged to BluetoothComponent; this id is the protocol id, not the
        // byte array later passed to transmit.
        super(transport, id);
    }

    /**
     * Tries to transmit id.
     * Session used to encode/decode (encrypt/decrypt) data.
     *
     * @param id      id value encoded in array of bytes.
     * @param session session used to encode data (during transmitting).
     * @return id transmitting response code (from identification service).
     * @throws InterruptedException during transmitting process.
     * @throws TransmissionException if transmitting failed (e.g. timeout reached). More info about error cause inside.
     */
    public abstract int transmit(@NonNull byte[] id, @NonNull Session session) throws InterruptedException, TransmissionException;
}
