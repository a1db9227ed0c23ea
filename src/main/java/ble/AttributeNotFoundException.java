/*
 * Missing-attribute error with category 2 and reason 4, so its code is 0x02000004.
 */
package ble;

/** A reader that lacks the identification service or one of its characteristics. */
public final class AttributeNotFoundException extends TransmissionException {
    public AttributeNotFoundException(String message) {
        super(message, 2, 4);
    }
}
