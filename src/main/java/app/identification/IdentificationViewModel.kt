/*
 * Presents whether HCE and BLE are ready to use on the identification screen, plus an optional NFC
 * warning. HceState and BleState are rebuilt from the system adapters, granted permissions and
 * TransportSettings whenever a system broadcast or a settings listener fires. The warning is
 * derived through MediatorLiveData from panel visibility, both states and a skip flag, and is
 * re-evaluated when any of these changes. The receiver and the listener are attached in init and
 * detached in onCleared, so the ViewModel holds no registrations once it is cleared.
 */
package app.identification

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.about.AccessCapabilities
import app.about.TransportSettings

import com.mellelor.accessapp.ApplicationImpl

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IdentificationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * In nfcWarningData, null means no warning; this is the only warning value produced.
     */
    enum class NfcWarning {
        NFC_SUPPORTED_NOT_EVERYWHERE,
    }

    /**
     * isAppEnabled mirrors the TransportSettings switch; isSystemEnabled is false when NFC is off
     * or the device has no NFC adapter.
     */
    data class HceState(
        val isAppEnabled: Boolean,
        val isSystemEnabled: Boolean,
    )

    /**
     * Built by createBleState; isLocationNeededButDisabled is true only below API S with location
     * services off.
     */
    data class BleState(
        val isLocationNeededButDisabled: Boolean,
        val isAppEnabled: Boolean,
        val isSystemEnabled: Boolean,
        val isPermissionGranted: Boolean,
    )

    private val accessCapabilities = AccessCapabilities.getInstance(application)
    private val transportSettings = TransportSettings.getInstance(application)
    /**
     * The !! makes construction throw if no LocationManager is returned.
     */
    private val locationManager = application.getSystemService<LocationManager>()!!

    /**
     * Both adapters may be null on devices without the hardware; the state builders then report
     * the system side as disabled.
     */
    private val nfcAdapter = NfcAdapter.getDefaultAdapter(application)
    private val bluetoothAdapter = application.getSystemService<BluetoothManager>()?.adapter

    private val nfcWarningData = MediatorLiveData<NfcWarning?>()

    /**
     * Recomputed on each emission of the application's verification state; the capability checks
     * are read at that moment and are not observed.
     */
    private val panelVisibleData = MediatorLiveData<Boolean>()
        .apply {
            addSource(getApplication<ApplicationImpl>().state) { result ->
                value = accessCapabilities.isBluetoothAvailable() && accessCapabilities.isNfcAvailable() && result !is VerificationResult.Error
            }
        }

    /**
     * An initial value is required because computeNfcWarning dereferences it with !!; it must stay
     * declared after the fields it reads, since property initialisers run in declaration order.
     */
    private val hceStateData = MutableLiveData(createHceState())

    private val bleStateData = MutableLiveData(createBleState())

    private fun createHceState(): HceState =
        HceState(transportSettings.isHceEnabled, nfcAdapter?.isEnabled == true)

    private fun hasBluetoothPermissions(): Boolean {
        val scanGranted = ContextCompat.checkSelfPermission(
            getApplication<Application>(), Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED

        val connectGranted = ContextCompat.checkSelfPermission(
            getApplication<Application>(), Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED

        return scanGranted && connectGranted
    }

    private fun hasLocationPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }
        return ContextCompat.checkSelfPermission(
            getApplication<Application>(),
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * API S and up checks BLUETOOTH_SCAN and BLUETOOTH_CONNECT together; older releases check one
     * location permission instead (fine on Q and up, coarse below).
     */
    private fun hasBlePermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasBluetoothPermissions()
        } else {
            hasLocationPermission()
        }

    /**
     * Example: on API 30 with location off, the first field is true; on API 31 it is false
     * whatever the location setting.
     */
    private fun createBleState(): BleState =
        BleState(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !LocationManagerCompat.isLocationEnabled(
                locationManager
            ),
            transportSettings.isBleEnabled,
            bluetoothAdapter?.isEnabled == true,
            isPermissionGranted = hasBlePermission(),
        )

    val bleStateLiveData: LiveData<BleState>
        get() = bleStateData

    val hceStateLiveData: LiveData<HceState>
        get() = hceStateData

    val verificationResults: LiveData<VerificationResult>
        get() = getApplication<ApplicationImpl>().state

    val panelVisibleLiveData: LiveData<Boolean>
        get() = panelVisibleData

    val nfcWarningLiveData: LiveData<NfcWarning?>
        get() = nfcWarningData

    /**
     * The intent's action is ignored, so any of the three broadcasts rebuilds both states; a
     * Bluetooth change also re-reads NFC, and the reverse.
     */
    private val stateChangeReceiver = object : BroadcastReceiver() {
        val filter: IntentFilter = IntentFilter().apply {
            addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            hceStateData.value = createHceState()
            bleStateData.value = createBleState()
        }
    }

    /**
     * This is how writes made by setBleEnabled and setHceEnabled reach the exposed states.
     */
    private val stateListener = object : TransportSettings.Listener {
        override fun onChanged() {
            bleStateData.value = createBleState()
            hceStateData.value = createHceState()
        }
    }

    /**
     * Every assignment, even of the same value, triggers afterChange and so recomputes the
     * warning.
     */
    private var nfcAlertSkipped by NfcAlertSkippedObserver(false)

    /**
     * The flag lives only in this ViewModel, so the warning can return once a new instance is
     * created.
     */
    fun skipNfcAlert() {
        nfcAlertSkipped = true
    }

    /**
     * The receiver's filter has no action for permission changes, so the UI must call this to
     * re-read them.
     */
    fun refreshBleState() {
        bleStateData.value = createBleState()
    }

    fun resetVerification() {
        getApplication<ApplicationImpl>().setIdleState()
    }

    /**
     * The write runs on a background dispatcher; bleStateData changes only when stateListener is
     * notified.
     */
    fun setBleEnabled(isEnabled: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            transportSettings.isBleEnabled = isEnabled
        }
    }

    fun setHceEnabled(isEnabled: Boolean) {
        viewModelScope.launch(Dispatchers.Default) {
            transportSettings.isHceEnabled = isEnabled
        }
    }

    // Warns only when NFC is fully usable but BLE is off or lacks permission.
    private fun computeNfcWarning(): NfcWarning? {
        // Example: panel visible, NFC on in system and app, BLE on in both but permission denied,
        // so the permission branch returns NFC_SUPPORTED_NOT_EVERYWHERE; with HCE off instead, the
        // result is null whatever BLE reports.
        return when {
            // Null unless the user has not skipped and panelVisibleData is true: Bluetooth and NFC
            // both available and no Error result.
            nfcAlertSkipped || panelVisibleLiveData.value != true -> null
            !hceStateData.value!!.isSystemEnabled -> null
            !hceStateData.value!!.isAppEnabled -> null
            !bleStateLiveData.value!!.isAppEnabled -> NfcWarning.NFC_SUPPORTED_NOT_EVERYWHERE
            !bleStateLiveData.value!!.isSystemEnabled -> NfcWarning.NFC_SUPPORTED_NOT_EVERYWHERE
            !bleStateLiveData.value!!.isPermissionGranted -> NfcWarning.NFC_SUPPORTED_NOT_EVERYWHERE
            else -> null
        }
    }

    /**
     * All three sources call the same function, so a change to any one re-evaluates the whole
     * warning; MediatorLiveData sources stay active only while nfcWarningLiveData has an active
     * observer.
     */
    init {
        nfcWarningData.addSource(panelVisibleData) {
            nfcWarningData.value = computeNfcWarning()
        }

        nfcWarningData.addSource(bleStateData) {
            nfcWarningData.value = computeNfcWarning()
        }

        nfcWarningData.addSource(hceStateData) {
            nfcWarningData.value = computeNfcWarning()
        }

        // Paired with unregisterReceiver in onCleared, which also removes the settings listener.
        application.registerReceiver(stateChangeReceiver, stateChangeReceiver.filter)
        transportSettings.addListener(stateListener)
    }

    override fun onCleared() {
        super.onCleared()
        transportSettings.removeListener(stateListener)
        getApplication<Application>().unregisterReceiver(stateChangeReceiver)
    }

    /**
     * Inner so that afterChange can write the enclosing ViewModel's nfcWarningData.
     */
    private inner class NfcAlertSkippedObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            nfcWarningData.value = computeNfcWarning()
        }
    }
}
