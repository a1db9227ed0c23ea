/*
 * Runs one identification exchange with a Bluetooth LE device and reports the outcome through two
 * abstract callbacks that subclasses implement. run announces the start, acquires a shared
 * connection, opens a session, tunes the link, and lets a DataReader identify the device with the
 * key and a request carrying the token. The connection is released and the done callback fires
 * even when the exchange fails.
 */
package com.dralevel.android.accessframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.SystemClock;

import ble.BleConnection;
import ble.BleConnectionManager;

import com.dralevel.android.mrframework.DeviceInfo;

import error.AccessException;
import logging.AppLogger;
import protocol.Request;
import reader.DataReader;
import session.Session;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class DeviceIdentificationTask implements Runnable {

    private final Context context;
    private final byte[] key;
    private final DeviceInfo device;
    private final byte[] token;

    DeviceIdentificationTask(Context context, DeviceInfo device, byte[] key, byte[] token) {
        this.context = Objects.requireNonNull(context);
        this.key = Objects.requireNonNull(key);
        this.device = Objects.requireNonNull(device);
        this.token = Objects.requireNonNull(token);
    }

    abstract void onIdentificationStarted(DeviceInfo deviceInfo);

    abstract void onIdentificationDone(DeviceInfo deviceInfo, int code, long elapsedMs);

    @Override
    public void run() {
        BluetoothDevice blDevice = device.getBluetoothDevice();
        // Stays 0 if identify never returns and an exception other than AccessException escapes;
        // the finally block still reports it.
        int code = 0;
        onIdentificationStarted(device);
        long started = SystemClock.elapsedRealtime();
        try {
            BleConnection connection = BleConnectionManager.getInstance(context).acquire(blDevice);
            // The nested try-with-resources close DataReader, then Request, then Session before
            // any catch clause below runs.
            try (Session session = Session.open(connection, device, false)) {
                connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // Blocks up to 5 seconds for the MTU change; a timeout becomes an AccessException,
                // and a failure inside the future is unwrapped and rethrown below.
                connection.requestMtu(247).get(5000L, TimeUnit.MILLISECONDS);
                try (Request request = new Request(REQUEST_CODE, token, session)) {
                    try (DataReader dataReader = new DataReader(session)) {
                        code = dataReader.identify(key, request);
                    }
                }
            } catch (ExecutionException e) {
                // Unwrap the failure reported by the future
                Throwable cause = e.getCause();
                if (cause instanceof AccessException) {
                    throw (AccessException) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(e);
                }
            } catch (TimeoutException e) {
                throw new AccessException(e, 2, 0, 1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption, so code further
                // up the stack can still see it.
                Thread currentThread = Thread.currentThread();
                AppLogger.debug(TAG, "Thread ID: " + currentThread.getId() + ", name: " + currentThread.getName() + " interrupted.");
                currentThread.interrupt();
                throw new AccessException(0, 0, 2);
            }
        } catch (AccessException e) {
            AppLogger.error(TAG, "", e);
            // AccessExceptions thrown by any step above land here, and their code replaces the
            // default.
            code = e.getCode();
        } finally {
            // Release and the done callback run even when a RuntimeException propagates; the
            // elapsed time is cast to int only for the log message.
            long elapsed = SystemClock.elapsedRealtime() - started;
            AppLogger.debug(TAG, "On identification done. Elapsed: " + ((int) elapsed) + " ms");
            BleConnectionManager.getInstance(context).release(blDevice);
            onIdentificationDone(device, code, elapsed);
        }
    }

    static final int REQUEST_CODE = 0x02;

    private static final String TAG = "IdentificationAction";

}
