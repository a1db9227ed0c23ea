/*
 * Turns GATT requests into futures and runs them one at a time. Each request is an Operation whose
 * start calls the stack. enqueue appends it, and startNext launches the head of the queue when
 * nothing is running. The matching callback calls completeRunning, which settles the running
 * future and starts the next. An operation that finds no handle, or whose start is refused, fails
 * at once with GATT_FAILURE through its failed result. failAll, also called on disconnect, settles
 * the running and waiting operations alike. Notifications bypass the queue and go to every
 * registered component. The queue and the running operation are guarded by this object's monitor.
 */
package connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import component.BluetoothComponent;
import results.CharacteristicResult;
import results.DiscoveryResult;

/**
 * GATT operations as futures over one {@link BluetoothGatt}, of which it is the callback. One
 * operation runs at a time, the rest wait in order; each ends in its callback (which may come
 * before the call that started it returns). Notifications go to the components made on it.
 */
public class GattConnection extends BluetoothGattCallback {

    protected abstract static class Operation<T> {
        /**
         * Owned by the connection and settled once; CompletableFuture ignores any later
         * completion.
         */
        final CompletableFuture<T> future = new CompletableFuture<>();

        /** Starts the operation; false when the stack refused it. */
        protected abstract boolean start(@NonNull BluetoothGatt gatt);

        /** The result for an operation that failed with the status, without its callback. */
        protected abstract T failed(int status);
    }

    /**
     * Copy-on-write, so dispatch can iterate while components are added or removed from other
     * threads or from inside a notification.
     */
    private final List<BluetoothComponent> components = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Operation<?>> queue = new ArrayDeque<>();
    private Operation<?> current;
    /**
     * Volatile because it is set from the connecting thread or the callback thread and read
     * whenever an operation starts.
     */
    private volatile BluetoothGatt gatt;

    public void setGatt(@NonNull BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Nullable
    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void addComponent(@NonNull BluetoothComponent component) {
        components.add(component);
    }

    public void removeComponent(@NonNull BluetoothComponent component) {
        components.remove(component);
    }

    public Future<DiscoveryResult> discoverAttributes() {
        return enqueue(new Operation<DiscoveryResult>() {
            @Override
            protected boolean start(@NonNull BluetoothGatt gatt) {
                return gatt.discoverServices();
            }

            @Override
            protected DiscoveryResult failed(int status) {
                // A discovery that never reached its callback reports the status with no services.
                return new DiscoveryResult(status, Collections.emptyList());
            }
        });
    }

    public Future<CharacteristicResult> readCharacteristic(@Nullable BluetoothGattCharacteristic characteristic) {
        return enqueue(new CharacteristicOperation(characteristic) {
            @Override
            protected boolean start(@NonNull BluetoothGatt gatt) {
                // A null characteristic counts as refused, so the future completes with
                // GATT_FAILURE and a null characteristic.
                return characteristic != null && gatt.readCharacteristic(characteristic);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public Future<CharacteristicResult> writeCharacteristic(@Nullable BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
        return enqueue(new CharacteristicOperation(characteristic) {
            @Override
            protected boolean start(@NonNull BluetoothGatt gatt) {
                if (characteristic == null) return false;
                // From API 33 the value-passing overload returns a status code, which is compared
                // with success; earlier levels need the value set on the characteristic first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeCharacteristic(characteristic, value, characteristic.getWriteType()) == BluetoothGatt.GATT_SUCCESS;
                }
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }
        });
    }

    /**
     * Switches notifications of the characteristic locally and writes the given value
     * ({@link BluetoothGattDescriptor#ENABLE_NOTIFICATION_VALUE} or DISABLE_...) to its CCCD.
     */
    @SuppressWarnings("deprecation")
    public Future<CharacteristicResult> setCharacteristicNotification(@Nullable BluetoothGattCharacteristic characteristic, @NonNull byte[] cccdValue) {
        return enqueue(new CharacteristicOperation(characteristic) {
            @Override
            protected boolean start(@NonNull BluetoothGatt gatt) {
                BluetoothGattDescriptor cccd = characteristic == null ? null : characteristic.getDescriptor(DiscoveryResult.CCCD);
                // Any value other than the disable value enables, so ENABLE_INDICATION_VALUE also
                // turns local notifications on.
                boolean enable = !Arrays.equals(cccdValue, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // Local switching comes before the CCCD write; a characteristic without a CCCD
                // fails without switching anything.
                if (cccd == null || !gatt.setCharacteristicNotification(characteristic, enable)) return false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeDescriptor(cccd, cccdValue) == BluetoothGatt.GATT_SUCCESS;
                }
                cccd.setValue(cccdValue);
                return gatt.writeDescriptor(cccd);
            }
        });
    }

    /**
     * The returned future may already be done when start was refused or the handle was missing.
     */
    protected final <T> Future<T> enqueue(@NonNull Operation<T> operation) {
        synchronized (this) {
            queue.add(operation);
            startNext();
        }
        return operation.future;
    }

    private synchronized void startNext() {
        // A refused operation is failed on the spot and the loop moves on to the next, so one
        // failure does not stall the queue.
        while (current == null && !queue.isEmpty()) {
            Operation<?> operation = queue.poll();
            // The operation is marked as running before start, so its callback can find it.
            current = operation;
            BluetoothGatt gatt = this.gatt;
            if (gatt == null || !operation.start(gatt)) {
                // Passing the operation makes this a no-op unless it is still the running one.
                complete(operation, BluetoothGatt.GATT_FAILURE, null);
            }
        }
    }

    /** Ends the running operation with the result, or as failed with the status when it is null. */
    protected final void completeRunning(int status, @Nullable Object result) {
        // With no expected operation, whatever is running is ended; every callback reports this
        // way.
        complete(null, status, result);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> void complete(@Nullable Operation<T> expected, int status, @Nullable Object result) {
        Operation<T> operation = (Operation<T>) current;
        // A callback that arrives with nothing running, such as one after failAll, is dropped.
        if (operation == null || (expected != null && expected != operation)) return;
        current = null;
        // A non-null result wins even when the status is a failure; callbacks pass results that
        // carry the status, and failed(status) is used only when no result is given.
        operation.future.complete(result != null ? (T) result : operation.failed(status));
        // The next waiting operation starts only after this one is settled.
        startNext();
    }

    /** Ends every operation, running or waiting, as failed. */
    public synchronized void failAll(int status) {
        Operation<?> running = current;
        // Because current is cleared first, a late callback for the dropped operation finds
        // nothing running.
        current = null;
        if (running != null) fail(running, status);
        Operation<?> waiting;
        while ((waiting = queue.poll()) != null) fail(waiting, status);
    }

    private static <T> void fail(Operation<T> operation, int status) {
        operation.future.complete(operation.failed(status));
    }

    private void dispatchChanged(@NonNull BluetoothGattCharacteristic characteristic) {
        for (BluetoothComponent component : components) {
            // Each component receives every notification on the connection and must pick out its
            // own characteristics.
            component.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only a disconnect fails the queued operations; other state changes leave them waiting.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) failAll(BluetoothGatt.GATT_FAILURE);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        completeRunning(status, new DiscoveryResult(status, gatt.getServices()));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
        // The API 33 overload delivers the value separately. Storing it on the characteristic lets
        // both paths return the value the same way.
        characteristic.setValue(value);
        completeRunning(status, new CharacteristicResult(status, characteristic));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // From API 33 reads arrive through the overload above. Acting here as well would complete
        // a read twice, and the second call would settle the next queued operation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            completeRunning(status, new CharacteristicResult(status, characteristic));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        completeRunning(status, new CharacteristicResult(status, characteristic));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A CCCD write ends a notification switch; the result names the characteristic that owns
        // the descriptor, as failed() does.
        completeRunning(status, new CharacteristicResult(status, descriptor.getCharacteristic()));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
        // As with reads, the value is set on the characteristic before components see it.
        characteristic.setValue(value);
        dispatchChanged(characteristic);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) dispatchChanged(characteristic);
    }

    /**
     * Shared failure result for reads, writes and notification switches: the status together with
     * the characteristic that was requested.
     */
    private abstract static class CharacteristicOperation extends Operation<CharacteristicResult> {
        final BluetoothGattCharacteristic characteristic;

        CharacteristicOperation(@Nullable BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        protected CharacteristicResult failed(int status) {
            return new CharacteristicResult(status, characteristic);
        }
    }
}
