/*
 * Error for a non-success GATT status, with code 0x02000002.
 */
package ble;

/** A GATT operation that ended with a status other than success. */
public final class GattStatusException extends TransmissionException {
    public GattStatusException(String message) {
        super(message, 2, 2);
    }
}
