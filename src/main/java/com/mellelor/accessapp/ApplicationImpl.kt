/*
 * Connects the access framework to the app's own data, keeps the HCE service component's enabled
 * state matching the module registry and transport settings, routes logs to rotating files, and
 * starts or binds a BLE identification service around MainActivity's lifecycle. The framework
 * calls accessDelegate, which looks up server keys, returns the identifier, vibrates, broadcasts
 * and writes VerificationResult values into stateData, which callers observe through state. A
 * delayed runnable on the main handler returns the state to Initial. appInForeground is written by
 * the lifecycle callbacks and read by the delegate. A TransportSettings listener re-runs both the
 * HCE component update and the BLE service sync.
 */
package com.mellelor.accessapp

import app.about.AccessCapabilities
import app.about.IdentifierProvider
import app.about.ModuleRegistry
import app.about.StartupLottieController
import app.about.TransportSettings
import app.about.isHceInstalled
import app.about.setValueSafely
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dralevel.android.accessframework.Access
import concurrency.TimedGate
import logging.AppLogger
import app.about.AndroidIdUtils
import app.identification.VerificationResult
import app.invitation.open.ServerDataProvider
import app.invitation.open.ServerGuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.logging.LogStreamRegistry
import app.logging.RotatingFileOutputStream
import java.io.File

class ApplicationImpl : Application() {

    /**
     * Assigned in onCreate before the settings listener is added; reading any of these three
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var moduleRegistry: ModuleRegistry
    private lateinit var accessCapabilities: AccessCapabilities
    private lateinit var transportSettings: TransportSettings

    /**
     * True only between MainActivity's onActivityResumed and onActivityPaused; the delegate
     * reports it through isInForeground.
     */
    private var appInForeground = false

    /**
     * Creates the support directory on first access and names three files, log0.txt to log2.txt,
     * which onCreate hands to RotatingFileOutputStream.
     */
    val logFiles: Array<File> by lazy {
        val dir = File(filesDir, "support")

        if (!dir.exists()) {
            dir.mkdirs()
        }

        Array(3) { File(dir, "log$it.txt") }
    }

    /**
     * Component that updateComponentState and onCreate switch between enabled and disabled.
     */
    private val accessServiceName by lazy {
        ComponentName(this, "com.dralevel.android.accessframework.AccessHostApduService")
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val stateData = MutableLiveData<VerificationResult>(VerificationResult.Initial)

    val state: LiveData<VerificationResult>
        get() = stateData

    /**
     * Posted with a 3,000 ms delay after a zero-error identification event; getIdentifier and
     * onIdentificationEvent remove it so a newer result is not overwritten by Initial.
     */
    private val resetStateRunnable = Runnable {
        postIdleState()
    }

    private val enablementListener = TransportSettings.Listener { updateComponentState() }

    fun setIdleState() {
        stateData.setValueSafely(VerificationResult.Initial)
    }

    /**
     * Assigns value directly, which LiveData allows only on the main thread; it is safe to call
     * only through mainHandler, which runs on the main looper.
     */
    private fun postIdleState() {
        stateData.value = VerificationResult.Initial
    }

    /**
     * Re-syncs the BLE service first, then applies the HCE state; DONT_KILL_APP keeps the process
     * running while the component changes.
     */
    private fun updateComponentState() {
        lifecycleCallbacks.syncServiceState()

        // ENABLED only when HCE is installed and enabled in settings; installed but disabled, or
        // not installed, both give DISABLED.
        val state = if (moduleRegistry.isHceInstalled()) {
            if (transportSettings.isHceEnabled) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        } else PackageManager.COMPONENT_ENABLED_STATE_DISABLED

        packageManager.setComponentEnabledSetting(accessServiceName, state, PackageManager.DONT_KILL_APP)
    }

    override fun onCreate() {
        super.onCreate()

        StartupLottieController.initialize(this)

        moduleRegistry = ModuleRegistry.getInstance(this)
        accessCapabilities = AccessCapabilities.getInstance(this)
        transportSettings = TransportSettings.getInstance(this)

        transportSettings.addListener(enablementListener)

        // Same rule as updateComponentState, but the component is written only when its current
        // setting differs, and with flags 0 rather than DONT_KILL_APP.
        val expectedState = if (moduleRegistry.isHceInstalled()) {
            if (transportSettings.isHceEnabled) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        } else PackageManager.COMPONENT_ENABLED_STATE_DISABLED

        if (packageManager.getComponentEnabledSetting(accessServiceName) != expectedState) {
            packageManager.setComponentEnabledSetting(
                accessServiceName,
                expectedState,
                0
            )
        }

        // accessDelegate is already built here, because property initializers run when the
        // instance is constructed, before onCreate.
        Access.setDelegate(accessDelegate)

        // The exception is logged, then handed to the previous handler, which ends the process.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> logUncaughtException(t, e); previousHandler?.uncaughtException(t, e) }

        // Size limit of 3L * 1024 * 1024 = 3,145,728 bytes, spread across the three logFiles.
        LogStreamRegistry.stream = RotatingFileOutputStream(logFiles, 3L * 1024 * 1024)

        AppLogger.info("ApplicationImpl", "\n\n\n-------------------------------------------------")
        AppLogger.info("ApplicationImpl", "App launch system info:")
        AppLogger.info("ApplicationImpl", "OS Version: ${System.getProperty("os.version")} (${Build.VERSION.INCREMENTAL})")
        AppLogger.info("ApplicationImpl", "OS API Level: ${Build.VERSION.SDK_INT}")
        AppLogger.info("ApplicationImpl", "Device: ${Build.DEVICE}")
        AppLogger.info("ApplicationImpl", "Model (and Product): ${Build.MODEL} (${Build.PRODUCT})")
        // The identifier bytes are logged as uppercase hex.
        AppLogger.info("ApplicationImpl", "ID: ${AndroidIdUtils.toHex(IdentifierProvider.getInstance(this).getIdentifier()).uppercase()}")
        AppLogger.info("ApplicationImpl", "Version: 1.2.1, build 24, type: release")
        AppLogger.info("ApplicationImpl", "Installed modules: ${moduleRegistry.getInstalledModules()}")
    }

    /**
     * Logs only the throwable with an empty message; the thread argument is not used.
     */
    private fun logUncaughtException(t: Thread, e: Throwable) {
        AppLogger.error("ApplicationImpl", "", e)
    }

    private val accessDelegate = object : Access.Delegate {

        private val vibrator by lazy {
            // The !! throws NullPointerException on first use if the system returns no Vibrator
            // service.
            ContextCompat.getSystemService(this@ApplicationImpl, Vibrator::class.java)!!
        }

        private val identifierProvider by lazy {
            IdentifierProvider.getInstance(this@ApplicationImpl)
        }

        private val serverDataProvider by lazy {
            ServerDataProvider(this@ApplicationImpl)
        }

        // Keyed by ServerGuid; dispatches on the main thread.
        private val timedGate = TimedGate<ServerGuid>(CoroutineScope(Dispatchers.Main))

        // Converts the raw GUID and looks it up among locally saved servers; returns that server's
        // key, or null when none is saved.
        override fun getKey(guid: ByteArray): ByteArray? {
            val serverGuid = ServerGuid.fromBytes(guid)
            val serverInfo = serverDataProvider.findServer(serverGuid)
                ?: run {
                    // if there's no server saved locally for this GUID, vibrate as alert and notify listeners
                    if (timedGate.tryAcquire(serverGuid, 3_000L)) {
                        VibratorHelper.vibrate(vibrator, alertPattern, -1)

                        // Uses the same event code that onIdentificationEvent filters on, so local
                        // receivers get one action for both cases.
                        val intent = Intent("ActionIdentificationEvent").apply {
                            putExtra("ExtraEventCode", Access.Delegate.EVENT_CODE_IDENTIFICATION_DONE)
                        }

                        LocalBroadcastManager.getInstance(this@ApplicationImpl).sendBroadcast(intent)
                    }

                    return null
                }

            return serverInfo.serverKey
        }

        // Cancels any pending reset first so the Success written below is not replaced by Initial.
        override fun getIdentifier(info: Bundle): ByteArray {
            mainHandler.removeCallbacks(resetStateRunnable)

            return try {
                identifierProvider.getIdentifier()
            } finally {
                VibratorHelper.vibrate(vibrator, singlePulsePattern, -1)
                stateData.setValueSafely(VerificationResult.Success)
            }
        }

        override fun onIdentificationEvent(info: Bundle, eventCode: Int, errorCode: Int) {
            // Only identification done is handled here; getKey broadcasts the same code when a
            // server is unknown.
            if (eventCode != Access.Delegate.EVENT_CODE_IDENTIFICATION_DONE) return

            // Any earlier pending reset is dropped, so at most one reset is scheduled at a time.
            mainHandler.removeCallbacks(resetStateRunnable)

            // errorCode 0 gives Cancelled and schedules a return to Initial after 3,000 ms; any
            // other code, for example 5, gives Error(5) with the error vibration and no scheduled
            // reset.
            val result = if (errorCode == 0) {
                mainHandler.postDelayed(resetStateRunnable, 3_000)
                VerificationResult.Cancelled
            } else {
                VibratorHelper.vibrate(vibrator, errorPattern, -1)
                VerificationResult.Error(errorCode)
            }

            stateData.setValueSafely(result)
        }

        // Logs the code and shows it in a long toast.
        override fun onScanFailed(errorCode: Int) {
            AppLogger.warn("ApplicationImpl", "Scan failed error code $errorCode")
            Toast.makeText(
                this@ApplicationImpl,
                getString(R.string.toast_error_start_scan, errorCode),
                Toast.LENGTH_LONG
            ).show()
        }

        override fun isInForeground(): Boolean = appInForeground
    }

    /**
     * Declared before the init block; initializers and init blocks run in textual order, so this
     * is non-null when registered.
     */
    private val lifecycleCallbacks = BleLifecycleCallbacks()

    init {
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Reacts only to MainActivity. It starts the service with bindIntent, stops it by sending
     * stopIntent through startService, binds on start and resume, and unbinds on stop. Two flags
     * track the state so that no call repeats.
     */
    private inner class BleLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        private val serviceClassName = "com.mellelor.accessapp.ble.BleIdentificationService"

        private val bindIntent by lazy {
            Intent().setClassName(this@ApplicationImpl, serviceClassName)
        }

        private val stopIntent by lazy {
            // Copies bindIntent's component and sets the action to the service class name plus
            // "$ActionStopService"; the escaped dollar is a literal character.
            Intent(bindIntent).setAction(serviceClassName + "\$ActionStopService")
        }

        private var serviceStarted = false
        private var serviceBound = false

        /**
         * Set from onActivityCreated to onActivityDestroyed; syncServiceState does nothing through
         * it while null, and a null bind leaves serviceBound false.
         */
        private var mainActivity: MainActivity? = null

        /**
         * Both callbacks ignore the binder; unbindService needs this same object to release the
         * binding.
         */
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) = Unit
            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }

        /**
         * Every check must pass: Bluetooth available, BLE enabled in settings, and the runtime
         * permissions for the platform level.
         */
        private fun hasBleAccess(): Boolean {
            if (!accessCapabilities.isBluetoothAvailable()) return false
            if (!transportSettings.isBleEnabled) return false

            // API 31 (S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier levels need
            // a location permission instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!hasBluetoothPermissions()) return false
            } else {
                if (!hasLocationPermission()) return false
            }

            return true
        }

        /**
         * Both rules are currently the same access check, so binding and starting turn on and off
         * together.
         */
        private fun shouldBindService() = hasBleAccess()

        private fun shouldStartService() = hasBleAccess()

        private fun hasBluetoothPermissions(): Boolean {
            val hasScanPermission = ContextCompat.checkSelfPermission(this@ApplicationImpl, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            val hasConnectPermission = ContextCompat.checkSelfPermission(this@ApplicationImpl, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

            return hasScanPermission && hasConnectPermission
        }

        private fun hasLocationPermission(): Boolean {
            // API 29 (Q) and later check fine location; earlier levels check coarse location.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }

            return ContextCompat.checkSelfPermission(this@ApplicationImpl, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Runs on every transport-settings change. Binding is handled before starting. For
         * example, if BLE is turned off while the service is bound and started, it unbinds and
         * then sends stopIntent, clearing both flags.
         */
        fun syncServiceState() {
            if (shouldBindService() && !serviceBound) {
                Log.i(ACTIVITY_TAG, "onPreferencesChanged: going to bind BLE service")
                serviceBound = mainActivity?.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE) == true
            } else if (!shouldBindService() && serviceBound) {
                Log.i(ACTIVITY_TAG, "onPreferencesChanged: going to unbind BLE service")
                mainActivity?.unbindService(serviceConnection)
                serviceBound = false
            }

            if (shouldStartService() && !serviceStarted) {
                Log.i(ACTIVITY_TAG, "onPreferencesChanged: going to start BLE service")
                mainActivity?.startService(bindIntent)
                serviceStarted = true
            } else if (!hasBleAccess() && serviceStarted) {
                Log.i(ACTIVITY_TAG, "onPreferencesChanged: going to stop BLE service")
                mainActivity?.startService(stopIntent)
                serviceStarted = false
            }
        }

        /**
         * Starts the service as soon as MainActivity is created when access allows; binding waits
         * for onActivityStarted.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is MainActivity) {
                mainActivity = activity

                if (shouldStartService()) {
                    Log.i(ACTIVITY_TAG, "onActivityCreated: going to start BLE service")
                    activity.startService(bindIntent)
                    serviceStarted = true
                }
            }
        }

        /**
         * Overwrites serviceBound with the bind result, so a failed bind leaves it false.
         */
        override fun onActivityStarted(activity: Activity) {
            if (activity is MainActivity) {
                if (shouldBindService()) {
                    Log.i(ACTIVITY_TAG, "onActivityStarted: going to bind BLE service")
                    serviceBound = activity.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                }
            }
        }

        /**
         * Covers access that was granted after create or start, for example a permission accepted
         * while the activity was visible.
         */
        override fun onActivityResumed(activity: Activity) {
            if (activity is MainActivity) {
                appInForeground = true

                if (!serviceStarted && shouldStartService()) {
                    Log.i(ACTIVITY_TAG, "onActivityResumed: going to start BLE service")
                    activity.startService(bindIntent)
                    serviceStarted = true
                }

                if (!serviceBound && shouldBindService()) {
                    Log.i(ACTIVITY_TAG, "onActivityResumed: going to bind BLE service")
                    serviceBound = activity.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                }
            }
        }

        /**
         * Only the foreground flag changes; the service stays bound until onActivityStopped.
         */
        override fun onActivityPaused(activity: Activity) {
            if (activity is MainActivity) {
                appInForeground = false
            }
        }

        /**
         * Unbinds whenever bound, whether or not access is still allowed; serviceStarted is left
         * unchanged, so the started service keeps running.
         */
        override fun onActivityStopped(activity: Activity) {
            if (activity is MainActivity) {
                if (serviceBound) {
                    Log.i(ACTIVITY_TAG, "onActivityStopped: going to unbind BLE service")
                    activity.unbindService(serviceConnection)
                    serviceBound = false
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) {
            if (activity is MainActivity) {
                mainActivity = null
            }
        }
    }

    companion object {
        private const val ACTIVITY_TAG = "ApplicationImpl"

        /**
         * Read as Android Vibrator timings (a leading delay, then alternating on and off durations
         * in ms): errorPattern gives two 150 ms pulses 100 ms apart, alertPattern gives three 100
         * ms pulses, and singlePulsePattern gives one 400 ms pulse.
         */
        private val errorPattern = longArrayOf(0, 150, 100, 150)
        private val alertPattern = longArrayOf(0, 100, 100, 100, 100, 100)
        private val singlePulsePattern = longArrayOf(0, 400)

    }
}
