/*
 * Turns BLE scan results into identification tasks. The ScanWorker hands each result to
 * onScanResult, which converts it to a DeviceInfo, asks the AccessController for credentials and
 * submits a DeviceIdentificationTask to a single-thread executor. The task callbacks report the
 * start and the result back to the controller and make the scanner forget the device. start, stop
 * and onScanResult all lock this instance, and stop halts scanning and cancels every pending task
 * future.
 */
package com.dralevel.android.accessframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;

import advert.ScanResultConverter;
import app.ble.advert.ScanWorker;

import com.dralevel.android.mrframework.DeviceInfo;

import logging.AppLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Выполняет:
 * • BLE сканирование;
 * • идентификация устройств.
 *
 * Предоставляет процедуры старта и останова задачи.
 * При <b>остановке</b>:
 * • останавливается <strong>сканирование</strong>;
 * • отменяются все выполняемые <strong>задачи идентификации</strong>.
 *
 * Фильтры сканирования берутся из {@link ScanFilterProvider}.
 */
final class BleIdentificationWorkerImpl extends BleIdentificationWorker {

    /**
     * {@link Future} объекты, созданные при запуске идентификации. Сделано, чтобы отменить при {@link BleIdentificationWorker#stop() останове}.
     */
    private final List<Future<?>> pendingFutures = new LinkedList<>();

    /**
     * A single worker thread that is also handed to the ScanWorker, so identification tasks run
     * one at a time in submission order.
     */
    private final ScheduledExecutorService executor;

    private final Context context;

    private final ScanWorker scanner;

    private final AccessController controller;

    /**
     * Guarded by this instance's lock; it makes a repeated start or stop call a no-op.
     */
    private boolean running;


    BleIdentificationWorkerImpl(Context context) {

        Objects.requireNonNull(context);

        this.executor = Executors.newSingleThreadScheduledExecutor(BleIdentificationWorkerImpl::newThread);

        // The application context is kept so that this long-lived singleton does not hold an
        // Activity.
        this.context = context.getApplicationContext();

        // The anonymous callbacks read controller only when they run, so the assignment below is
        // in place before start() can begin a scan.
        this.scanner = new ScanWorker(this.context, executor, 10) {

            @Override
            public void onDeviceRssi(ScanResult scanResult, float rssi) {
                BleIdentificationWorkerImpl.this.onScanResult(scanResult, rssi);
            }

            @Override
            public void onScanError(int code) {
                controller.onScanFailed(code);
            }

        };

        this.controller = AccessFrameworkProvider.getInstance(this.context);

        running = false;

    }

    /**
     * Synchronized with start and stop, so pendingFutures is never changed while stop iterates it.
     * A result that is not a known advert, or for which the controller gives no credentials, is
     * dropped silently.
     */
    private synchronized void onScanResult(ScanResult result, float rssi) {

        DeviceInfo info = ScanResultConverter.toDeviceInfo(result);

        if (info == null) {
            // Not an advert of a known family.
            return;
        }

        Bundle params = info.toBundle();

        // The RSSI is truncated toward zero before readCredentials sees it, so -67.8 becomes -67.
        params.putInt("RSSI", (int) rssi);

        // Ну-с, прочитаем ключ.
        AccessController.Credentials c = controller.readCredentials(params);

        if (c == null) {
            // Видимо, нет возможности выполнить идентификацию.
            return;
        }

        // Запускаем задачу идентификации в исполнителе.
        Future<?> f = executor.submit(new DeviceIdentificationTask(context, info, c.getKey(), c.getIdentifier()) {

            @Override
            void onIdentificationStarted(DeviceInfo info) {

                AppLogger.debug(TAG, "on identification begin");

                controller.onIdentificationStarted(info.toBundle());

            }

            @Override
            void onIdentificationDone(DeviceInfo info, int res, long deltaTime) {

                AppLogger.debug(TAG, "on identification result: " + res);

                // This callback runs on the executor thread, so it takes the worker's lock before
                // pruning the shared list; only futures that are already done are removed.
                synchronized (BleIdentificationWorkerImpl.this) {
                    /*
                    Список также используется при останове, поэтому удаление - под блокировкой.
                    */
                    pendingFutures.removeIf(Future::isDone);
                }

                BluetoothDevice device = info.getBluetoothDevice();

                // Throwing here ends the task before handleResult, so the controller gets no
                // result and the scanner does not forget the device.
                if (device == null) {
                    throw new IllegalStateException("Bluetooth device is null");
                }

                controller.handleResult(info.toBundle(), res);

                scanner.forgetDevice(device);

            }
        });

        // Added under this method's lock. Entries are removed by a later task's pruning, or all at
        // once in stop.
        pendingFutures.add(f);

        AppLogger.debug(TAG, "Start identification.");
        AppLogger.debug(TAG, "Info: " + params);

    }


    private static Thread newThread(Runnable r) {

        return new Thread(r, "BleIdentificationWorkerImplScheduledExecutor");

    }


    /**
     * The filters are rebuilt from ScanFilterProvider on every start.
     */
    @Override
    public synchronized void start() {

        if (!running) {

            AppLogger.debug(TAG, "Start identification worker");

            scanner.startScan(ScanFilterProvider.scanFilters());

            running = true;
        }

    }

    @Override
    public synchronized void stop() {

        if (running) {

            AppLogger.debug(TAG, "Stop identification worker");

            // Надо остановить сканирование.
            scanner.stopScan();

            // Надо убить текущие фьючеры.
            for (Future<?> f : pendingFutures) {
                // cancel(true) interrupts a task that is running and keeps queued tasks from ever
                // starting.
                f.cancel(true);
            }
            pendingFutures.clear();

            running = false;

        }
    }


    private static final String TAG = "BleIdentificationWorkerImpl";


}
