/*
 * UUID and property-bit helpers for GATT code.
 */
package helpers;

import java.util.UUID;

public final class GattUtils {
    private GattUtils() {
    }

    /** The base UUID with n in bits 96..111: 27690000-... and 1 give 27690001-.... */
    public static UUID deriveUuid(UUID base, short n) {
        // The mask clears the 16 bits above bit 31 of the high half. Widening n through 0xFFFF
        // means a negative short such as -1 sets exactly those bits.
        long high = base.getMostSignificantBits() & ~(0xFFFFL << 32) | (n & 0xFFFFL) << 32;
        return new UUID(high, base.getLeastSignificantBits());
    }

    /** True when every bit of the mask is set in the properties. */
    public static boolean hasProperties(int properties, int mask) {
        return (properties & mask) == mask;
    }
}
