/*
 * Builds and drives a simulated phone for Robolectric tests. start() clears the listed static
 * singletons, sets ANDROID_ID, then creates the application and gives it hardware features,
 * Bluetooth permissions and adapter states. It should come first in a test, because the other
 * methods fetch the application, and with lazy loading the first fetch creates it. bluetooth() and
 * nfc() flip an adapter and send the system broadcast, launch() builds MainActivity, and
 * startRequestedServices() creates what the app asked to start. settleUntil() runs the main looper
 * while background threads report back.
 */
package testing

import android.Manifest
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import app.invitation.open.ServerDataProvider
import app.invitation.open.ServerGuid
import app.invitation.open.ServerInfo
import com.mellelor.accessapp.MainActivity
import java.lang.reflect.Modifier
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A phone for the tests: a new app process with the given hardware and settings. Test classes
 * that use it run with @LazyApplication(LazyLoad.ON), so that the phone has its ANDROID_ID before
 * the app starts.
 */
object Phone {
    const val ANDROID_ID = "4f2c9a1b7d3e5f60"

    /** The process-wide singletons (the app's and its libraries'), which a new process starts without. */
    private val singletons = listOf(
        "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "sInstance",
        "androidx.localbroadcastmanager.content.LocalBroadcastManager" to "mInstance",
        "app.about.AccessCapabilities" to "cachedInstance",
        "app.about.ModuleRegistry" to "cachedModules",
        "app.about.TransportSettings" to "INSTANCE",
        "app.about.IdentifierProvider" to "cachedInstance",
        "com.dralevel.android.accessframework.AccessDelegateHolder" to "delegate",
        "com.dralevel.android.accessframework.BleIdentificationWorker" to "instance",
        "landedor.SmartLeScanner" to "instance",
        "ble.BleConnectionManager" to "instance",
    )

    /**
     * The adapter switches default to the hardware flags, so start(ble = false) leaves Bluetooth
     * off, while start(bluetoothOn = false) gives a Bluetooth radio that is present but switched
     * off.
     */
    fun start(ble: Boolean = true, nfc: Boolean = true, bluetoothOn: Boolean = ble, nfcOn: Boolean = nfc,
              permissions: Boolean = true): Application {
        for ((className, field) in singletons) {
            // The class and its nested classes are both searched; a class lacking the field is
            // passed over, non-static fields are left alone, and every match is set to null;
            // Class.forName fails the test if a listed class is absent.
            val type = Class.forName(className)
            (listOf(type) + type.declaredClasses).mapNotNull { runCatching { it.getDeclaredField(field) }.getOrNull() }
                .filter { Modifier.isStatic(it.modifiers) }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        // This must come before getApplication below, which under lazy loading is the call that
        // creates the app.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
            setSystemFeature(PackageManager.FEATURE_NFC, nfc)
            setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, nfc)
        }
        val bluetoothPermissions = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        // All three permissions move together, so there is no way here to grant some and deny
        // others.
        if (permissions) shadowOf(app).grantPermissions(*bluetoothPermissions) else shadowOf(app).denyPermissions(*bluetoothPermissions)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(bluetoothOn)
        NfcAdapter.getDefaultAdapter(app)?.let { shadowOf(it).setEnabled(nfcOn) }
        return app
    }

    /** Saves a server as an invitation does. */
    fun saveServer(guid: ByteArray, key: ByteArray) {
        ServerDataProvider(RuntimeEnvironment.getApplication()).apply {
            addServer(ServerInfo("Office", ServerGuid(guid), key, "admin@office.example", 1, 7))
        }.commit()
    }

    /** Switches Bluetooth, with the system's broadcast. */
    fun bluetooth(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // The adapter changes before the broadcast goes out, so a receiver reading isEnabled sees
        // the new state; only the final state is sent, with no previous state.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(on)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    /** Switches NFC, with the system's broadcast. */
    fun nfc(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on)
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, if (on) NfcAdapter.STATE_ON else NfcAdapter.STATE_OFF))
    }

    /** Starts MainActivity with the intent and lets the app settle until [ready] holds. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN), ready: (MainActivity) -> Boolean = { true }): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Settled means at least one fragment exists and [ready] holds; the result is ignored, so
        // after 10 s the controller is returned as it stands.
        settleUntil { controller.get().supportFragmentManager.fragments.isNotEmpty() && ready(controller.get()) }
        return controller
    }

    /** Creates and starts the services that the app started, as Android does. */
    fun startRequestedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // Drains Robolectric's queue of startService calls; each intent gets a new service
            // instance with flags 0 and start id 1, and must name its component.
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<out Service>, intent).create().startCommand(0, 1)
        }
    }

    /** Runs the main looper and lets background work report until [done] holds (10 s at most). */
    fun settleUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // idle() runs only what is already due on the main looper; the 10 ms sleep then lets
            // background threads post results for the next round.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        // Reached after 10 s of wall time without done() holding; a done() that holds on the first
        // round returns true without sleeping.
        return false
    }
}
