/*
 * Adds MTU requests and connection priority to the queued GATT connection. It also holds a future,
 * settled by the first state change, on which the connection manager waits.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import connection.GattConnection;

/**
 * A GATT connection to one device, with its connection state, MTU and priority.
 */
public final class BleConnection extends GattConnection {
    /** Completes with the status of the first connection state change. */
    final CompletableFuture<Integer> connected = new CompletableFuture<>();

    public Future<Integer> requestMtu(int mtu) {
        // Completes with the MTU reported by onMtuChanged; when the stack refuses the request or
        // the queue is failed, it completes with the status instead.
        return enqueue(new Operation<Integer>() {
            @Override
            protected boolean start(@NonNull BluetoothGatt gatt) {
                return gatt.requestMtu(mtu);
            }

            @Override
            protected Integer failed(int status) {
                return status;
            }
        });
    }

    public boolean requestConnectionPriority(int priority) {
        BluetoothGatt gatt = getGatt();
        // Answers false while no handle has been stored.
        return gatt != null && gatt.requestConnectionPriority(priority);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        setGatt(gatt);
        // Only the first call settles the future; any state other than connected gives
        // GATT_FAILURE, whatever its status.
        connected.complete(newState == BluetoothProfile.STATE_CONNECTED ? status : BluetoothGatt.GATT_FAILURE);
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        completeRunning(status, mtu);
    }
}
