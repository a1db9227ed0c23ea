package app.ble.advert;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import logging.AppLogger;
import landedor.SmartLeScanner;

/**
 * Scans for BLE advertisers and keeps a window of recent RSSI values for each peer device.
 * <p>
 * Call {@link ScanWorker#startScan(List)} to start scanning and {@link ScanWorker#stopScan()} to stop it.
 * For each scan result with a scan record, its RSSI is appended to the window of its device; when the
 * window reports ready, {@link ScanWorker#onDeviceRssi(ScanResult, float)} is called with the average
 * of the stored RSSI values.
 * <p>
 * Every 10 seconds devices not seen for 30 seconds are forgotten, and every 60 seconds the number of
 * received scan results is logged.
 */
public abstract class ScanWorker {
    private final SmartLeScanner scanner;
    private final int windowSize;
    private final Map<BluetoothDevice, DeviceRssi> rssiByDevice;
    private final ScheduledExecutorService executor;
    private final AtomicInteger resultCount;
    private volatile boolean scanning;

    /**
     * Allocates a new object of {@link ScanWorker}
     * @param context context to obtain the instance of {@link SmartLeScanner}
     * @param executor executor service to schedule RSSI evictions and scan result reports
     * @param rssiWindowSize the maximal number of stored RSSI values of each peer device, must be
     *                       positive; otherwise {@link IllegalArgumentException} is thrown.
     */
    public ScanWorker(@NonNull Context context,
                      @NonNull ScheduledExecutorService executor,
                      int rssiWindowSize) {
        if (rssiWindowSize <= 0) throw new IllegalArgumentException("RSSI observations number must be positive.");
        this.executor = Objects.requireNonNull(executor);
        this.scanner = SmartLeScanner.getInstance(context, this.executor);
        this.windowSize = rssiWindowSize;
        // ConcurrentHashMap because the scan callback, the eviction task and forgetDevice reach it
        // from different threads. Its iterator allows remove during the eviction sweep.
        this.rssiByDevice = new ConcurrentHashMap<>();
        this.scanning = false;
        this.resultCount = new AtomicInteger(0);
    }

    /**
     * Removes the known device, which produced scan results. Does not imply, that scan using
     * {@link ScanWorker} is running.
     *
     * @param device the device to be removed from the list of known devices
     */
    public synchronized void forgetDevice(BluetoothDevice device) {
        // A later result from this device starts a new, empty window.
        rssiByDevice.remove(device);
    }

    /**
     * Starts scan with the given filters, if it is not already running.
     *
     * @param scanFilters list of scan filters to search devices
     */
    public synchronized void startScan(List<ScanFilter> scanFilters) {
        if (!scanning) {
            Log.i("ScanWorker", "Start scan worker.");
            // The first eviction runs 10 s after the start and the first report after 60 s.
            evictionFuture = executor.scheduleAtFixedRate(evictStaleTask, 10, 10, TimeUnit.SECONDS);
            reportFuture = executor.scheduleAtFixedRate(reportTask, 60, 60, TimeUnit.SECONDS);
            // Set before registering, so a failure reported meanwhile leaves it cleared.
            scanning = true;
            // Copied into a HashSet, so equal filters are registered once. scanFilters must not be
            // null.
            scanner.registerCallback(new HashSet<>(scanFilters), ScanSettings.SCAN_MODE_LOW_LATENCY,
                    scanCallback);
        }
    }

    /** Stops scan, if it is running. */
    public synchronized void stopScan() {
        if (scanning) {
            Log.i("ScanWorker", "Stop scan worker.");
            // cancel(false) lets a sweep or report that is already running finish.
            evictionFuture.cancel(false);
            reportFuture.cancel(false);
            scanner.unregisterCallback(scanCallback);
            scanning = false;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            AppLogger.warn("ScanWorker", "Scan failed with error code " + errorCode);
            // Clearing scanning lets a later startScan schedule new tasks and register again.
            evictionFuture.cancel(true);
            reportFuture.cancel(true);
            ScanWorker.this.scanning = false;
            ScanWorker.this.onScanError(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            handleScanResult(result);
        }
    };

    /**
     * Counts the incoming scan result and processes it.
     * @param result the scan result to be processed
     */
    private void handleScanResult(@NonNull ScanResult result) {
        // count results for the periodic report
        resultCount.incrementAndGet();
        // now do further processing
        processResult(result);
    }

    /**
     * Appends the RSSI of the result to its device's window and reports the average RSSI,
     * when the window is ready. Results without a scan record are ignored.
     * @param result the scan result to be processed
     */
    private void processResult(@NonNull ScanResult result) {
        DeviceRssi deviceRssi;
        FixedSizeBuffer<Integer> rssiBuffer;
        float averageRssi;
        boolean rssiBufferReadiness;
        BluetoothDevice d = result.getDevice();
        // The result was already counted in handleScanResult, so the report includes results
        // skipped here.
        if (result.getScanRecord() == null) return;

        deviceRssi = rssiByDevice.get(d);
        // A device's first result creates a window of windowSize entries.
        if (deviceRssi == null) {
            deviceRssi = new DeviceRssi(windowSize);
            rssiByDevice.put(d, deviceRssi);
        }
        rssiBuffer = deviceRssi.rssiWindow;
        // The average is reported only when append returns true.
        rssiBufferReadiness = rssiBuffer.append(result.getRssi());
        // getTimestampNanos uses the elapsedRealtimeNanos clock that evictStaleTask compares
        // against. Both must stay on that clock.
        deviceRssi.lastSeenNanos = result.getTimestampNanos();

        if (rssiBufferReadiness) {
            averageRssi = averageRssi(deviceRssi.rssiWindow);
            onDeviceRssi(result, averageRssi);
        }
    }

    /** A set of values those are required to make snapshot of RSSI of a particular device. */
    private static class DeviceRssi {
        private final FixedSizeBuffer<Integer> rssiWindow;
        private long lastSeenNanos;

        private DeviceRssi(int capacity) {
            rssiWindow = new FixedSizeBuffer<>(capacity);
        }
    }

    private ScheduledFuture<?> evictionFuture = null;

    /** Removes devices, which were not seen for 30 seconds. */
    private final Runnable evictStaleTask = new Runnable() {
        @Override
        public void run() {
            for (Iterator<Map.Entry<BluetoothDevice, DeviceRssi>> iterator = rssiByDevice.entrySet()
                    .iterator() ; iterator.hasNext() ; ) {
                Map.Entry<BluetoothDevice, DeviceRssi> entry = iterator.next();
                long now = SystemClock.elapsedRealtimeNanos();
                long lastAge = now - entry.getValue().lastSeenNanos;

                // toMillis truncates, so an age of 29,999.9 ms is kept until the next sweep.
                if (TimeUnit.NANOSECONDS.toMillis(lastAge) >= 30 * 1000L) {
                    iterator.remove();
                }
            }
        }
    };

    private ScheduledFuture<?> reportFuture = null;

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // 60000 ms, matching the 60 s period. getAndSet(0) starts the count afresh for the next
            // period.
            AppLogger.info("ScanWorker", resultCount.getAndSet(0) + " scan results found during last "
                    + 60 * 1000 + " milliseconds.");
        }
    };

    /**
     * Callback to notify this scan worker, that it detected advert with the
     * given scan record and given RSSI value.
     *
     * @param result scan result, provided by the scanner.
     * @param rssi   average RSSI value of the given device
     */
    public abstract void onDeviceRssi(@NonNull ScanResult result, float rssi);

    /** This method is called when the scan fails with the given error code. */
    public abstract void onScanError(int error);

    /**
     * Generates an arithmetic average of the given set of RSSI values
     *
     * @param rssi collection of RSSI values
     * @return an arithmetic average of RSSI values, or 0 for an empty collection
     */
    private static float averageRssi(@NonNull Collection<Integer> rssi) {
        Objects.requireNonNull(rssi);
        if (rssi.isEmpty()) return 0;

        int sum = 0;
        for (Integer r : rssi) sum += r;
        // Multiplying by 1.0f forces float division. Example: -60, -70 and -65 sum to -195, and
        // -195 / 3 gives -65.0.
        return (sum * 1.0f) / rssi.size();
    }
}
