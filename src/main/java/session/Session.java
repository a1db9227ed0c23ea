/*
 * Bundles a GATT connection with the reader's DeviceInfo for one exchange. Instances exist only
 * through open, and open rejects the encrypted kind, so every session is plain: encode and decode
 * hand back the array they receive, and close does nothing.
 */
package session;

import androidx.annotation.NonNull;

import com.dralevel.android.mrframework.DeviceInfo;

import connection.GattConnection;

/**
 * One identification exchange with a reader over an open connection. Data passes through
 * {@link #encode} and {@link #decode}; a plain session (the only kind opened) leaves it as it is.
 */
public final class Session implements AutoCloseable {
    private final GattConnection connection;
    private final DeviceInfo device;

    private Session(GattConnection connection, DeviceInfo device) {
        this.connection = connection;
        this.device = device;
    }

    @NonNull
    public static Session open(@NonNull GattConnection connection, @NonNull DeviceInfo device, boolean encrypted) {
        // Asking for encryption always throws, so callers must pass false.
        if (encrypted) throw new UnsupportedOperationException("Encrypted sessions are not supported");
        return new Session(connection, device);
    }

    @NonNull
    public GattConnection getConnection() {
        return connection;
    }

    @NonNull
    public DeviceInfo getDevice() {
        return device;
    }

    @NonNull
    public byte[] encode(@NonNull byte[] data) {
        // Returns the argument itself, not a copy, so a change to the result changes the caller's
        // data; decode behaves the same.
        return data;
    }

    @NonNull
    public byte[] decode(@NonNull byte[] data) {
        return data;
    }

    /** The connection belongs to whoever acquired it, so closing releases nothing. */
    @Override
    public void close() {
    }
}
