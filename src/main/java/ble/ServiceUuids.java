/*
 * Holds the identification service UUID as a shared ParcelUuid constant; the class has no
 * instances.
 */
package ble;

import android.os.ParcelUuid;

public final class ServiceUuids {
    private ServiceUuids() {
    }

    /** The GATT service of the identification protocol version 2. */
    public static final ParcelUuid IDENTIFICATION = ParcelUuid.fromString("27692000-9b86-1bb1-8349-b4bafd3f939d");
}
