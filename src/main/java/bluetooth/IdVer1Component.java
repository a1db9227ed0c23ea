/*
 * Sends an identification value to a device in two session-encoded GATT rounds: an init command
 * (0), then a data command (1), each written to the cmd characteristic and answered through the
 * rsp characteristic. transmit runs discovery, enables rsp notifications, does both rounds and
 * disables the notifications again in its finally block. Replies arrive in
 * onCharacteristicChanged, which passes the characteristic through the exchanger to the thread
 * blocked in readResponse.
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
import ble.TransmissionException;
import connection.GattConnection;
import helpers.GattUtils;
import logging.AppLogger;
import results.CharacteristicResult;
import results.DiscoveryResult;
import session.Session;

/**
 * Component to transmit ident data to Bluetooth device.
 * It's configured with target services and characteristics discovery procedures.
 */
public final class IdVer1Component extends BaseIdComponent {

    @NonNull
    private static final UUID serviceUuid = UUID.fromString("27690000-9b86-1bb1-8349-b4bafd3f939d");
    @NonNull
    private static final UUID cmdUuid = GattUtils.deriveUuid(serviceUuid, (short) 1);
    @NonNull
    private static final UUID rspUuid = GattUtils.deriveUuid(serviceUuid, (short) 2);
    // Hands the notified response characteristic over to the waiting reader.
    @NonNull
    private final Exchanger<BluetoothGattCharacteristic> exchanger;
    /**
     * Set by discoverService and used by the later steps, so discovery has to run before any
     * command is written; every call on this instance shares them.
     */
    private BluetoothGattCharacteristic cmdCharacteristic, rspCharacteristic;

    public IdVer1Component(@NonNull GattConnection transport, int id) {
        super(transport, id);
        this.exchanger = new Exchanger<>();
    }

    /**
     * Called for each changed characteristic, but only rsp notifications are forwarded. The
     * characteristic waits up to 5000 ms for readResponse to take it; if no reader arrives in
     * time, the notification is dropped with a warning.
     */
    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGattCharacteristic ch) {
        super.onCharacteristicChanged(ch);
        if (ch.getUuid().equals(rspUuid)) {
            try {
                exchanger.exchange(ch, 5000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException te) {
                AppLogger.warn("IDVer1Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", te);
            } catch (InterruptedException ie) {
                // The interrupt flag is set again after logging so that code further up this
                // thread still sees the interruption.
                Thread self = Thread.currentThread();
                AppLogger.error("IDVer1Component", "Thread ID: " + self.getId() + ", name: " + self.getName() + " interrupted.");
                self.interrupt();
            }
        }
    }

    /**
     * Returns 0 when both rounds succeed. ExecutionException becomes TransmissionException with 2
     * and subcode 1, and TimeoutException with subcode 2; GATT status, attribute and property
     * failures propagate unchanged.
     */
    @Override
    public int transmit(@NonNull byte[] id, @NonNull Session session) throws InterruptedException, TransmissionException {
        try {
            discoverService();
            enableNotifications();
            sendInitId(session);
            return sendData(id, session);
        } catch (ExecutionException ee) {
            throw new TransmissionException(ee, 2, getInterfaceCode(), 1);
        } catch (TimeoutException te) {
            throw new TransmissionException(te, 2, getInterfaceCode(), 2);
        } finally {
            // Runs on success and failure alike, so rsp notifications are switched off after every
            // attempt; the returned future is not waited on.
            getConnection().setCharacteristicNotification(rspCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Discovery must finish within 5 seconds with GATT_SUCCESS. The service and both
     * characteristics must then exist, and cmd must pass the write mask and rsp the notify/read
     * mask in GattUtils.hasProperties.
     */
    private void discoverService() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, CredentialStoreFactory {
        DiscoveryResult discResult = getConnection().discoverAttributes().get(5, TimeUnit.SECONDS);
        if (discResult.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new GattStatusException("Discover attributes status: " + discResult.getStatus());
        }
        BluetoothGattService identService = discResult.getService(serviceUuid);
        if (identService == null) {
            throw new AttributeNotFoundException("There is no such identification service.");
        } else {
            if ((cmdCharacteristic = identService.getCharacteristic(cmdUuid)) == null) {
                throw new AttributeNotFoundException("There is no such identification cmd characteristic.");
            }
            if ((rspCharacteristic = identService.getCharacteristic(rspUuid)) == null) {
                throw new AttributeNotFoundException("There is no such identification rsp characteristic.");
            }
            if (!GattUtils.hasProperties(cmdCharacteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                throw new CredentialStoreFactory(cmdCharacteristic, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            }
            if (!GattUtils.hasProperties(rspCharacteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ)) {
                throw new CredentialStoreFactory(rspCharacteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
            }
        }
    }

    /**
     * Waits up to 5000 ms for the descriptor write; notifications must be on before any command is
     * written, or the reply would never reach the exchanger.
     */
    private void enableNotifications() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException {
        int status = getConnection().setCharacteristicNotification(rspCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).get(5000, TimeUnit.MILLISECONDS).getStatus();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new GattStatusException("Set characteristic status: " + status);
        }
    }

    /**
     * Example: interface code 0x0102 gives the plain frame 00 02 01, because the short is
     * little-endian. The session encodes it, the write status is awaited for up to 5000 ms, and
     * the first readResponse answers it.
     */
    private void sendInitId(@NonNull Session session) throws InterruptedException, ExecutionException, TimeoutException, TransmissionException {
        // Command 0 followed by the interface code.
        byte[] initCommand = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort((short) getInterfaceCode()).array();
        byte[] encoded = session.encode(initCommand);
        int status = getConnection().writeCharacteristic(cmdCharacteristic, encoded).get(5000, TimeUnit.MILLISECONDS).getStatus();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new GattStatusException("Init send id status: " + status);
        }
        byte[] initResponse = readResponse(session);
        // The first decoded byte is the device status; only 0 lets the flow continue, and any
        // other value is reported unsigned, so a byte of -1 becomes 255.
        if (initResponse[0] != 0) {
            throw new TransmissionException(1, getInterfaceCode(), initResponse[0] & 0xFF);
        }
    }

    /**
     * Same write/read cycle as sendInitId, but with command 1; a 4-byte id makes a 5-byte frame
     * before encoding.
     */
    private int sendData(@NonNull byte[] data, @NonNull Session session) throws InterruptedException, ExecutionException, TimeoutException, TransmissionException {
        // Command 1 followed by the id data.
        byte[] command = ByteBuffer.allocate(data.length + 1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put(data).array();
        byte[] byteCommand = session.encode(command);
        int status = getConnection().writeCharacteristic(cmdCharacteristic, byteCommand).get(5000, TimeUnit.MILLISECONDS).getStatus();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new GattStatusException("Send data status: " + status);
        }
        byte[] resp = readResponse(session);
        if (resp[0] != 0) {
            throw new TransmissionException(1, getInterfaceCode(), resp[0] & 0xFF);
        }
        return 0;
    }

    /**
     * Blocks up to 8 seconds for the callback to hand over the notified characteristic, then reads
     * it again with a 5000 ms limit. The value of that read, not of the notification, is decoded
     * by the session.
     */
    @NonNull
    private byte[] readResponse(@NonNull Session session) throws InterruptedException, ExecutionException, TimeoutException, TransmissionException {
        BluetoothGattCharacteristic responseCharacteristic = exchanger.exchange(null, 8000, TimeUnit.MILLISECONDS);
        CharacteristicResult res = getConnection().readCharacteristic(responseCharacteristic).get(5000, TimeUnit.MILLISECONDS);
        if (res.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new GattStatusException("Read characteristic status: " + res.getStatus());
        }
        byte[] enc = res.getCharacteristic().getValue();
        return session.decode(enc);
    }
}
