/*
 * Base of the errors raised while handing an identifier to a reader. The constructor that takes a
 * message fixes the interface code at 0, so its codes are category << 24 | reason.
 */
package ble;

import error.AccessException;

/**
 * An identifier that could not be handed over to a reader.
 */
public class TransmissionException extends AccessException {
    protected TransmissionException(String message, int category, int reason) {
        super(message, null, category, 0, reason);
    }

    public TransmissionException(Throwable cause, int category, int interfaceCode, int reason) {
        super(cause, category, interfaceCode, reason);
    }

    public TransmissionException(int category, int interfaceCode, int reason) {
        super(category, interfaceCode, reason);
    }
}
