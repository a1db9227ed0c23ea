/*
 * Sends an identification value to a device over one GATT characteristic that both takes commands
 * and notifies replies. transmit discovers the service, makes sure cmd notifications are on,
 * writes a frame of interface code, command 1 and the session-encoded id, then waits for the
 * reply; notifications are disabled in finally. onCharacteristicChanged keeps only notifications
 * whose first two bytes match this component's interface code and passes their raw value through
 * the exchanger to the waiting sender.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ble.AttributeNotFoundException;
import ble.CredentialStoreFactory;
import ble.GattStatusException;
import ble.ServiceUuids;
import ble.TransmissionException;
import connection.GattConnection;
import helpers.GattUtils;
import logging.AppLogger;
import results.DiscoveryResult;
import session.Session;

/**
 * Component to transmit ident data to Bluetooth device.
 * It's configured with target services and characteristics discovery procedures.
 */
public final class IdVer2Component extends BaseIdComponent {

    @NonNull
    private static final UUID serviceUuid = ServiceUuids.IDENTIFICATION.getUuid();
    @NonNull
    private static final UUID cmdUuid = GattUtils.deriveUuid(serviceUuid, (short) 1);
    // Hands the notified response value over to the waiting sender.
    @NonNull
    private final Exchanger<byte[]> exchanger;
    private BluetoothGattCharacteristic cmdCharacteristic;

    public IdVer2Component(@NonNull GattConnection transport, int id) {
        super(transport, id);
        this.exchanger = new Exchanger<>();
    }

    /**
     * Waits up to 8 seconds for the callback's value; a timeout surfaces as TimeoutException,
     * which transmit wraps.
     */
    @NonNull
    private byte[] awaitResponse() throws InterruptedException, TimeoutException {
        return exchanger.exchange(null, 8000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGattCharacteristic characteristic) {
        int replyInterfaceCode;
        AppLogger.debug("IDVer2Component", "On characteristic changed");
        super.onCharacteristicChanged(characteristic);
        if (!cmdUuid.equals(characteristic.getUuid())) {
            AppLogger.debug("IDVer2Component", "Characteristic is not equal");
            return;
        }

        byte[] data = characteristic.getValue();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The first two bytes, read little-endian and unsigned, are the replying interface code;
        // for example, bytes 03 02 give 0x0203. A notification for another code is ignored, so it
        // is never taken as this reply.
        replyInterfaceCode = b.getShort() & 0xFFFF;
            if (getInterfaceCode() != replyInterfaceCode) {
                AppLogger.debug("IDVer2Component", "Interface code is not equal");
                return;
            }

        try {
            // Waits up to 5000 ms for awaitResponse; with no waiting sender, the value is dropped
            // with a warning. The raw notification is passed on without session decoding.
            exchanger.exchange(data, 5000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            AppLogger.warn("IDVer2Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", te);
        } catch (InterruptedException ie) {
            Thread self = Thread.currentThread();
            AppLogger.error("IDVer2Component", "Thread ID: " + self.getId() + ", name: " + self.getName() + " interrupted.");
            // Restores the interrupt flag so that callers on this thread still see the
            // interruption.
            self.interrupt();
        }
    }

    /**
     * Returns 0 on success; ExecutionException and TimeoutException become TransmissionException
     * with 2 and subcode 1 or 2, and other failures propagate unchanged.
     */
    @Override
    public int transmit(@NonNull byte[] id, @NonNull Session session) throws InterruptedException, TransmissionException {
        try {
            discoverService();
            return sendData(id, session);
        } catch (ExecutionException ee) {
            throw new TransmissionException(ee, 2, getInterfaceCode(), 1);
        } catch (TimeoutException te) {
            throw new TransmissionException(te, 2, getInterfaceCode(), 2);
        } finally {
            // Switches cmd notifications off after every attempt, even if they were already on
            // before discovery.
            getConnection().setCharacteristicNotification(cmdCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    private void discoverService() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, CredentialStoreFactory {
        DiscoveryResult discResult = getConnection().discoverAttributes().get(5, TimeUnit.SECONDS);
        if (discResult.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new GattStatusException("Discover attributes status: " + discResult.getStatus());
        } else {
            BluetoothGattService identService = discResult.getService(serviceUuid);
            if (identService == null) {
                throw new AttributeNotFoundException("There is no such identification service.");
            } else {
                cmdCharacteristic = identService.getCharacteristic(cmdUuid);
                if (cmdCharacteristic == null) {
                    throw new AttributeNotFoundException("There is no such identification cmd characteristic.");
                } else if (!GattUtils.hasProperties(cmdCharacteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ)) {
                    throw new CredentialStoreFactory(cmdCharacteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ);
                }
                // Notifications are enabled only when the discovery result reports them off, and a
                // GATT_SUCCESS status is required within 5 seconds.
                if (!discResult.isNotificationEnabled(cmdCharacteristic)) {
                    int status = getConnection().setCharacteristicNotification(cmdCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).get(5, TimeUnit.SECONDS).getStatus();
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        throw new GattStatusException("Set characteristic status: " + status);
                    }
                }
            }
        }
    }

    /**
     * Only the id is session-encoded; the three header bytes stay plain. Example: code 0x0203 with
     * a 4-byte encoded id gives the 7-byte frame 03 02 01 followed by those 4 bytes. The write's
     * future is not waited on; the reply notification is.
     */
    private int sendData(@NonNull byte[] data, @NonNull Session session) throws InterruptedException, TimeoutException, TransmissionException {
        byte[] encoded = session.encode(data);
        // Interface code, command 1, then the encoded data.
        byte[] command = ByteBuffer.allocate(encoded.length + 3).order(ByteOrder.LITTLE_ENDIAN).putShort((short) getInterfaceCode()).put((byte) 1).put(encoded).array();
        getConnection().writeCharacteristic(cmdCharacteristic, command);
        byte[] resp = awaitResponse();
        // Byte 2 of the reply, after the two interface-code bytes, is the status; any nonzero
        // value is thrown in its unsigned form.
        if (resp[2] != 0) {
            throw new TransmissionException(1, getInterfaceCode(), resp[2] & 0xFF);
        }
        return 0;
    }
}
