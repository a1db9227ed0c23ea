package landedor

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.HashMap
import java.util.HashSet
import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import logging.AppLogger
// The extension in ScanFilter.kt: the platform's own ScanFilter.matches would shadow it and miss
// manufacturer data split over several segments.
import landedor.matches as matchesMerged

/**
 * SmartLE scanner.
 *
 * Implements restarting and filtering to make sure long-running scans continue and results
 * are relevant to the callbacks and scan modes requested. Relaxes the filtering rules to enable
 * many callbacks to be bound with minimal scan restarts.
 *
 * All callers get consistent results, despite the relaxed internal filtering.
 *
 * @param context A [Context] to receive Bluetooth state change notifications
 * @param executor A single-threaded [ScheduledExecutorService] to run all scheduled tasks
 */
class SmartLeScanner private constructor(
    context: Context,
    private val executor: ScheduledExecutorService
) {
    companion object {
        /** Singleton instance */
        @Volatile
        private var instance: SmartLeScanner? = null

        /**
         * Every task scheduled by the scanner runs on this one named thread.
         */
        private val threadFactory = ThreadFactory { runnable ->
            Thread(runnable, "DefaultSmartLEScannerScheduledExecutor")
        }

        /**
         * Get or create an instance of this class using a single-thread scheduled executor.
         */
        @JvmStatic
        fun getInstance(context: Context): SmartLeScanner {
            return getInstance(
                context,
                Executors.newSingleThreadScheduledExecutor(threadFactory)
            )
        }

        /**
         * Get or create an instance of this class using a provided
         * single-threaded scheduled executor.
         */
        @JvmStatic
        fun getInstance(
            context: Context,
            scheduledExecutor: ScheduledExecutorService
        ): SmartLeScanner {
            // Double-checked locking on a @Volatile field. The first context and executor passed
            // in are the ones kept.
            if (instance == null) {
                synchronized(SmartLeScanner::class.java) {
                    if (instance == null) {
                        instance = SmartLeScanner(context, scheduledExecutor)
                    }
                }
            }
            return instance!!
        }

        /**
         * Copy of this filter without its manufacturer data, which is matched
         * locally against the merged manufacturer data instead.
         */
        private fun ScanFilter.withoutManufacturerData(): ScanFilter {
            // Without manufacturer data the filter can be handed to the platform as it is.
            if (this.manufacturerData == null) return this
            with(ScanFilter.Builder()) {
                deviceAddress?.also { setDeviceAddress(it) }
                deviceName?.also { setDeviceName(it) }
                serviceUuid?.also {
                    val mask = serviceUuidMask
                    if (mask != null) setServiceUuid(it, mask) else setServiceUuid(it)
                }
                serviceData?.also {
                    val mask = serviceDataMask
                    if (mask != null) setServiceData(this@withoutManufacturerData.serviceDataUuid, it, mask)
                    else setServiceData(this@withoutManufacturerData.serviceDataUuid, it)
                }
                return build()
            }
        }
    }

    /**
     * rules is the source of truth. The two maps are indexes over it, and any set that becomes
     * empty is removed so keys always reflect live registrations.
     */
    private val rules = HashMap<ScanCallback, ScanRule>()
    /**
     * Ordered by mode value (opportunistic -1 up to low latency 2), so lastKey() is the most
     * demanding mode any callback asked for.
     */
    private val callbacksByMode = TreeMap<Int, MutableSet<ScanCallback>>()
    /**
     * Equal ScanFilters share one entry, so each callback matching a result is found through every
     * filter it registered.
     */
    private val callbacksByFilter = HashMap<ScanFilter, MutableSet<ScanCallback>>()
    private val bluetoothManager = ContextCompat.getSystemService(context, BluetoothManager::class.java)
    private var scanner = bluetoothManager?.adapter?.bluetoothLeScanner

    /**
     * Null means no scan is running.
     */
    private var scanInfo: ScanInfo? = null
    /**
     * Non-null exactly while restartFuture is scheduled to run it.
     */
    private var pendingScan: DelayedScanTask? = null

    private var periodicFuture: Future<*>? = null
    private var stopFuture: Future<*>? = null
    private var restartFuture: Future<*>? = null

    /** Scan callback that dispatches received results to interested callbacks */
    private val scanCallback = object : ScanCallback() {
        override fun onBatchScanResults(results: List<ScanResult>) {
            super.onBatchScanResults(results)
            // Settings never set a report delay, so results should never arrive in batches.
            throw IllegalStateException("Unexpected batch scan result")
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // Throws rather than forwarding, since each start is preceded by a stop of the same
            // callback, so the scan cannot already be started.
            check(errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED)
            synchronized(this@SmartLeScanner) {
                // A failure of the shared scan is reported to every registered callback, from a
                // copy so that a callback may unregister itself.
                rules.keys.toList().forEach { it.onScanFailed(errorCode) }
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            if (result == null) return
            // A callback registered under several matching filters still receives each result only
            // once.
            val dispatched = HashSet<ScanCallback>()
            synchronized(this@SmartLeScanner) {
                // Walks copies of the map and of each set, so a callback that registers or
                // unregisters from inside onScanResult does not change what is being iterated.
                HashMap(callbacksByFilter).forEach { (filter, callbacks) ->
                    if (filter.matchesMerged(result)) {
                        callbacks.toList().forEach { callback ->
                            if (!dispatched.contains(callback)) {
                                callback.onScanResult(callbackType, result)
                                dispatched.add(callback)
                            }
                        }
                    }
                }
            }
        }
    }

    init {
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                synchronized(this@SmartLeScanner) {
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            scanner = bluetoothManager?.adapter?.bluetoothLeScanner
                            // The adapter may report ON before the LE scanner is available; in
                            // that case nothing is restarted.
                            if (scanner == null) return
                            if (rules.isNotEmpty()) {
                                // callbacksByMode is non-empty whenever rules is, so lastKey()
                                // cannot throw here.
                                val (scanMode, filters) = callbacksByMode.lastKey() to HashSet(callbacksByFilter.keys)
                                restartScan(scanMode, filters)
                            }
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            if (pendingScan != null) {
                                // Queued restarts are dropped so nothing starts while the adapter
                                // turns off.
                                restartFuture!!.cancel(false)
                                pendingScan = null
                            }
                            try {
                                // The platform scanner may throw IllegalStateException once the
                                // adapter is leaving the ON state.
                                stopScan()
                            } catch (e: IllegalStateException) {
                                AppLogger.error("SmartLeScanner", "Stop scan on receiving Bluetooth STATE_TURNING_OFF exception: ", e)
                            }
                            stopFuture?.cancel(false)
                            periodicFuture?.cancel(false)

                            scanInfo = null
                            // With scanner null, registerCallback only records rules until
                            // STATE_ON restarts the scan.
                            scanner = null
                        }
                    }
                }
            }
        }
        // Registered on the application context so the receiver is not tied to the lifetime of the
        // caller's context.
        context.applicationContext.registerReceiver(receiver, intentFilter)
    }

    private fun restartPeriodically() = synchronized(this) {
        Log.v("SmartLeScanner", "Periodic scan restart run")
        // Restarts every 10 minutes with the same mode and filters, so no single platform scan
        // session runs longer. A scan stopped meanwhile stays stopped.
        scanInfo?.let { restartScan(it.scanMode, it.filters) }
    }

    private fun stopScanDelayed() = synchronized(this) {
        Log.v("SmartLeScanner", "Scheduled scan stop run")
        // A callback registered meanwhile still needs the scan.
        if (rules.isEmpty()) stopScan()
    }

    private fun stopScan() {
        // Stopping also ends the periodic restart, and clearing scanInfo marks that no scan is
        // active.
        periodicFuture?.cancel(false)
        scanInfo = null
        scanner?.stopScan(scanCallback)
    }

    private fun restartScan(scanMode: Int, filters: Set<ScanFilter>) {
        // The same scanCallback is reused, so the old scan must be stopped before the new one
        // starts.
        stopScan()
        startScan(scanMode, filters)
    }

    private fun startScan(scanMode: Int, filters: Set<ScanFilter>) {
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .build()

        scanner?.startScan(
            // Manufacturer data is matched locally when results are dispatched
            ArrayList(filters.map { it.withoutManufacturerData() }),
            settings,
            scanCallback
        )

        // The start time drives the 6 second spacing between starts and stops.
        scanInfo = ScanInfo(
            scanMode,
            filters,
            SystemClock.elapsedRealtime()
        )
        // 10 * 60_000 ms is 600,000 ms, i.e. 10 minutes, for both the first delay and the period.
        periodicFuture = executor.scheduleAtFixedRate(
            { restartPeriodically() },
            10 * 60_000L,
            10 * 60_000L,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * A rule describing the type of results a client is interested in
     * by a [scanMode] and a set of [filters].
     */
    private data class ScanRule(val scanMode: Int, val filters: Set<ScanFilter>)

    /**
     * Information about an active scan, describing it
     * by a [scanMode] and a set of [filters], and describing the time
     * the scan was started with [startTimestamp] as reported by [SystemClock].
     */
    private data class ScanInfo(val scanMode: Int, val filters: Set<ScanFilter>, val startTimestamp: Long)

    /**
     * A BLE scan scheduled to be restarted as a result of an updated set of filters
     * or scan mode, to be run at a later time.
     */
    @SuppressLint("MissingPermission")
    private inner class DelayedScanTask(val scanMode: Int, val filters: Set<ScanFilter>) : Runnable {
        override fun run() = synchronized(this@SmartLeScanner) {
            Log.v("SmartLeScanner", "Delayed scan restart run")
            // A restart replaced or dropped meanwhile does not run. It is cleared before restarting
            // so later registrations compare against the running scan only.
            if (pendingScan === this) {
                pendingScan = null
                restartScan(scanMode, filters)
            }
        }
    }

    /**
     * Stop a scan that was previously started for the provided [callback].
     * No effect if the callback was previously unregistered.
     *
     * @see [registerCallback]
     */
    @Synchronized
    fun unregisterCallback(callback: ScanCallback) {
        // Unindexes the callback's mode and filters. The running scan keeps its wider filters;
        // dispatch simply no longer reaches this callback.
        rules.remove(callback)?.let {
            // Remove any rules associated with [callback] for this registration.
            callbacksByMode[it.scanMode]?.let { callbacks ->
                if (callbacks.remove(callback) && callbacks.isEmpty()) {
                    callbacksByMode.remove(it.scanMode)
                }
            }
            it.filters.forEach { filter ->
                callbacksByFilter[filter]?.let { callbacks ->
                    if (callbacks.remove(callback) && callbacks.isEmpty()) {
                        callbacksByFilter.remove(filter)
                    }
                }
            }
        }

        // No scan is running, or Bluetooth is off, so there is nothing to stop.
        if (scanner == null || scanInfo == null) return
        if (rules.isEmpty()) {
            if (pendingScan != null) {
                restartFuture!!.cancel(false)
                pendingScan = null
            }

            // Stops are held off until the scan has run 6 s. For example, a scan started 2,500 ms
            // ago is stopped after another 3,500 ms.
            val activeTime = SystemClock.elapsedRealtime() - scanInfo!!.startTimestamp

            if (activeTime > 6_000) {
                stopScan()
            } else {
                stopFuture = executor.schedule(
                    { stopScanDelayed() },
                    6_000 - activeTime,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * Start scanning for advertisements with a given set of [filters] and a given scan [scanMode].
     *
     * @param filters A set of filters to scan for
     * @param scanMode One of [ScanSettings.SCAN_MODE_LOW_POWER], [ScanSettings.SCAN_MODE_BALANCED],
     * [ScanSettings.SCAN_MODE_LOW_LATENCY], or [ScanSettings.SCAN_MODE_OPPORTUNISTIC] (API 23)
     * @throws IllegalArgumentException If [scanMode] is not one of the supported modes
     *
     * @see [unregisterCallback]
     */
    @Synchronized
    fun registerCallback(
        filters: Set<ScanFilter>,
        scanMode: Int,
        callback: ScanCallback
    ) {
        // An empty set asks for every result, as with the platform's scanner: one filter that
        // matches everything stands for it.
        val filters = filters.ifEmpty { setOf(ScanFilter.Builder().build()) }

        // Validate scan for this rule
        require((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && scanMode == ScanSettings.SCAN_MODE_OPPORTUNISTIC) ||
            scanMode == ScanSettings.SCAN_MODE_LOW_POWER ||
            scanMode == ScanSettings.SCAN_MODE_BALANCED ||
            scanMode == ScanSettings.SCAN_MODE_LOW_LATENCY)

        // Set scan rule associated with client callback object, dropping the previous rule's registrations
        rules.put(callback, ScanRule(scanMode, filters))?.let {
            // put() returns the previous rule. Its registrations are dropped so re-registering
            // replaces rather than adds.
            callbacksByMode[it.scanMode]?.let { callbacks ->
                if (callbacks.remove(callback) && callbacks.isEmpty()) {
                    callbacksByMode.remove(it.scanMode)
                }
            }
            it.filters.forEach { filter ->
                callbacksByFilter[filter]?.let { callbacks ->
                    if (callbacks.remove(callback) && callbacks.isEmpty()) {
                        callbacksByFilter.remove(filter)
                    }
                }
            }
        }

        // Register the new filters
        filters.forEach {
            callbacksByFilter.getOrPut(it) { HashSet() }.add(callback)
        }

        // Register the scan mode
        callbacksByMode.getOrPut(scanMode) { HashSet() }.add(callback)

        // Bluetooth is off, so only the indexes change; the STATE_ON handler will start the scan.
        if (scanner == null) return // there is no scan, there is just a set of rules

        // No scan is running, so the scan starts with just this rule.
        if (scanInfo == null) {
            startScan(scanMode, filters)
        } else {
            // Cancel any previous stop
            stopFuture?.cancel(false)

            // A queued restart already includes the running filters, so it is the wider base.
            val pendingFilters = pendingScan?.filters ?: scanInfo!!.filters

            // Mode values rise with demand, so >= means the scan is at least as aggressive as
            // requested. No restart is needed when both scans cover it.
            if ((pendingScan == null || (pendingScan!!.scanMode >= scanMode && pendingScan!!.filters.containsAll(filters))) &&
                scanInfo!!.scanMode >= scanMode && scanInfo!!.filters.containsAll(filters)
            ) return // Running and scheduled scans already cover this rule
            // Calculate respected filters and the time schedule for this scan to start
            val finalFilters = pendingFilters + filters
            // Scan at the most demanding mode any registered callback asked for
            val finalScanMode = callbacksByMode.lastKey()

            // Replaced by one restart covering both the queued and the new rule.
            if (pendingScan != null) {
                restartFuture!!.cancel(false)
                pendingScan = null
            }

            // Restart scan now unless the current scan was started at most 6 seconds ago
            val activeTime = SystemClock.elapsedRealtime() - scanInfo!!.startTimestamp

            // Starts stay at least 6 s apart, at most 5 per 30 s. For example, a scan started
            // 4,000 ms ago restarts in 2,000 ms.
            if (activeTime > 6_000) {
                // Current scan has run long enough to be restarted right away
                restartScan(finalScanMode, finalFilters)
            } else {
                pendingScan = DelayedScanTask(finalScanMode, finalFilters)
                // Schedule the restart for when the current scan has run 6 seconds
                restartFuture = executor.schedule(
                    pendingScan,
                    6_000 - activeTime,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }
}
