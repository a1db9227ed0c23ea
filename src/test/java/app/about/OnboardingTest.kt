/*
 * Robolectric tests of the onboarding container, driven through MainActivity while Phone fakes the
 * Bluetooth and NFC hardware, adapter states and permissions. Each test launches until the
 * innermost fragment has an expected type, then switches adapters or clicks buttons and waits with
 * Phone.settleUntil for the next screen. Together they cover the first screen chosen from hardware
 * and permissions, re-choosing on an adapter change, a flow opened over the status screen, and the
 * Bluetooth and NFC flows end to end.
 */
package app.about

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.identification.IdentificationStatusFragment
import com.mellelor.accessapp.MainActivity
import com.mellelor.accessapp.R
import onboarding.bluetooth.BluetoothEnableFragment
import onboarding.bluetooth.BluetoothPermissionFragment
import onboarding.nfc.NfcOnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class OnboardingTest {

    /** The innermost fragment shown, following primary navigation from the activity. */
    private fun MainActivity.shown(): Fragment? {
        var manager: FragmentManager = supportFragmentManager
        var shown: Fragment? = null
        while (true) {
            // Prefers the primary navigation fragment, else the last one added, and descends into
            // its children; when a manager has neither, the deepest fragment found so far is the
            // answer, null if the activity has none.
            val next = manager.primaryNavigationFragment ?: manager.fragments.lastOrNull() ?: return shown
            shown = next
            manager = next.childFragmentManager
        }
    }

    /**
     * Launches MainActivity with a check that its innermost fragment is an instance of type, and
     * returns the activity.
     */
    private fun launchShowing(type: Class<*>) = Phone.launch { type.isInstance(it.shown()) }.get()

    @Test
    fun containerPicksTheScreenFromHardwareAndPermissions() {
        Phone.start(ble = false, nfc = false)
        // Neither BLE nor NFC hardware leaves only the unsupported screen.
        launchShowing(UnsupportedDeviceFragment::class.java)

        // NfcAdapter keeps the absent adapter it found, so NFC stays absent in this process.
        Phone.start(ble = true, nfc = false, permissions = false)
        // BLE without permissions opens the Bluetooth permission step first.
        launchShowing(BluetoothPermissionFragment::class.java)

        Phone.start(ble = true, nfc = false, permissions = true)
        // With permissions granted, the identification status screen shows.
        launchShowing(IdentificationStatusFragment::class.java)
    }

    @Test
    fun containerPicksAgainWhenAnAdapterIsSwitched() {
        Phone.start(ble = true, nfc = true, bluetoothOn = false, nfcOn = false)
        // Both adapters present but off gives the flow selection screen.
        val activity = launchShowing(OnboardingFlowSelectionFragment::class.java)
        Phone.nfc(true)
        // Switching NFC on, with no click at all, must move to the status screen.
        assertTrue(Phone.settleUntil { activity.shown() is IdentificationStatusFragment })
    }

    @Test
    fun aFlowOverTheStatusScreenOutlivesTheSelectionScreen() {
        Phone.start(ble = true, nfc = true, bluetoothOn = true, nfcOn = false)
        val activity = launchShowing(IdentificationStatusFragment::class.java)
        // Clicking the NFC checkbox while NFC is off opens the NFC flow over the status screen.
        activity.findViewById<View>(R.id.nfc_state).performClick()
        assertTrue(Phone.settleUntil { activity.shown() is NfcOnboardingFragment })
        Phone.bluetooth(false)
        // Turning Bluetooth off re-chooses the selection screen, replacing the status screen and
        // the flow shown over it.
        assertTrue(Phone.settleUntil { activity.shown() is OnboardingFlowSelectionFragment })
        activity.findViewById<View>(R.id.button_use_nfc).performClick()
        // The NFC flow can still be started from the selection screen.
        assertTrue(Phone.settleUntil { activity.shown() is NfcOnboardingFragment })
    }

    @Test
    fun bluetoothFlowAsksPermissionThenEnableThenShowsIdentification() {
        val app = Phone.start(ble = true, nfc = true, bluetoothOn = false, nfcOn = false, permissions = false)
        val activity = launchShowing(OnboardingFlowSelectionFragment::class.java)
        activity.findViewById<View>(R.id.button_use_bluetooth).performClick()
        assertTrue(Phone.settleUntil { activity.shown() is BluetoothPermissionFragment })

        fun answerPermissions(granted: Boolean) {
            // The click issues a permission request, which Robolectric records as a started
            // activity whose intent carries the requested permission names.
            activity.findViewById<View>(R.id.request_location_permission_button).performClick()
            val request = shadowOf(app).nextStartedActivity
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            // A grant is recorded in the shadow application before the result arrives, so a later
            // permission check sees it too.
            if (granted) shadowOf(app).grantPermissions(*names)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Delivers the result as the system would, with every name answered the same way.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
            // An always-true condition, used only for the settling the call does before the next
            // check.
            Phone.settleUntil { true }
        }
        // A denial keeps the step and re-arms its button; a grant moves on.
        answerPermissions(granted = false)
        assertTrue(activity.shown() is BluetoothPermissionFragment)
        answerPermissions(granted = true)
        assertTrue(Phone.settleUntil { activity.shown() is BluetoothEnableFragment })

        activity.findViewById<View>(R.id.enable_bluetooth_button).performClick()
        // The button only asks the system to enable Bluetooth; the adapter stays off until
        // Phone.bluetooth switches it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)
        Phone.bluetooth(true)
        assertTrue(Phone.settleUntil { activity.shown() is IdentificationStatusFragment })
        // The status screen reflects the adapter now being on.
        assertTrue(activity.findViewById<CheckBox>(R.id.bluetooth_state).isChecked)
    }

    @Test
    fun nfcFlowOpensTheSettingsAndGivesWayOnceNfcIsOn() {
        val app = Phone.start(ble = false, nfc = true, nfcOn = false)
        // Without BLE, the NFC flow is the first screen.
        val activity = launchShowing(NfcOnboardingFragment::class.java)
        activity.findViewById<View>(R.id.open_nfc_settings_button).performClick()
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).nextStartedActivity.action)

        Phone.nfc(true)
        // Only the adapter changes here, so the swap to the status screen comes from that change
        // alone.
        assertTrue(Phone.settleUntil { activity.shown() is IdentificationStatusFragment })
    }
}
