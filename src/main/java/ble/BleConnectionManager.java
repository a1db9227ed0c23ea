/*
 * Keeps one BleConnection per device address in a process-wide singleton. acquire registers the
 * callback object, starts connectGatt and blocks until the first state change, mapping failure,
 * timeout and interruption to AccessException codes. release removes the entry, fails all pending
 * operations, then disconnects and closes the handle.
 */
package ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import error.AccessException;

/**
 * Opens and closes the GATT connections to readers, one per device address.
 */
public final class BleConnectionManager {
    private static final long CONNECT_TIMEOUT_MS = 10_000L;

    /**
     * Volatile so that the double-checked creation below publishes a fully built instance.
     */
    private static volatile BleConnectionManager instance;

    private final Context context;
    private final Map<String, BleConnection> connections = new HashMap<>();

    private BleConnectionManager(Context context) {
        // Keeping the application context means the singleton holds no shorter-lived context;
        // later getInstance calls ignore their argument.
        this.context = context.getApplicationContext();
    }

    public static BleConnectionManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (BleConnectionManager.class) {
                if (instance == null) instance = new BleConnectionManager(context);
            }
        }
        return instance;
    }

    /**
     * Connects to the device over LE and waits for the connection: 0x02000001 when it does not
     * come in time, 0x02000006 when it fails, 0x00000002 when the wait is interrupted.
     */
    @SuppressLint("MissingPermission")
    @NonNull
    public BleConnection acquire(@NonNull BluetoothDevice device) throws AccessException {
        BleConnection connection = new BleConnection();
        synchronized (this) {
            // A second acquire for the same address replaces the map entry, so release acts on the
            // newest connection.
            connections.put(device.getAddress(), connection);
        }
        BluetoothGatt gatt = device.connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) throw new AccessException(2, 0, 6);
        // The handle is stored here as well as in the state callback, whichever runs first.
        connection.setGatt(gatt);
        try {
            // Blocks the calling thread for up to 10 s. A first state of disconnected yields
            // GATT_FAILURE and so code 0x02000006.
            int status = connection.connected.get(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (status != BluetoothGatt.GATT_SUCCESS) throw new AccessException(2, 0, 6);
        } catch (TimeoutException e) {
            throw new AccessException(e, 2, 0, 1);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared.
            Thread.currentThread().interrupt();
            throw new AccessException(e, 0, 0, 2);
        } catch (ExecutionException e) {
            throw new AccessException(e.getCause(), 2, 0, 6);
        }
        return connection;
    }

    /** Disconnects from the device and closes its connection, if there is one. */
    @SuppressLint("MissingPermission")
    public void release(@NonNull BluetoothDevice device) {
        BleConnection connection;
        synchronized (this) {
            connection = connections.remove(device.getAddress());
        }
        if (connection == null) return;
        BluetoothGatt gatt = connection.getGatt();
        // Pending futures end with GATT_FAILURE before the handle is closed, because after close
        // no further callbacks arrive to end them.
        connection.failAll(BluetoothGatt.GATT_FAILURE);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
