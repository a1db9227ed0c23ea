/*
 * Non-instantiable holder of one service UUID constant, kept as a ParcelUuid.
 */
package uuids;

import android.os.ParcelUuid;

public final class ServiceUuids {
    private ServiceUuids() {
    }

    /** The service UUID that MrAdv version 4 readers advertise. */
    public static final ParcelUuid MRADV_V2_ADV_SVC = ParcelUuid.fromString("27691000-9b86-1bb1-8349-b4bafd3f939d");
}
