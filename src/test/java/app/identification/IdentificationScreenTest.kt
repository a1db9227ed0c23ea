/*
 * Robolectric tests of the identification screen: its hint text through an identification's
 * states, the error-code messages, the two banners and the NFC checkbox. Each test launches
 * MainActivity until the text switcher exists, then feeds identification events straight into the
 * Access delegate and reads what the screen shows, advancing the main looper's clock where a
 * delayed return is involved.
 */
package app.identification

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextSwitcher
import android.widget.TextView
import com.dralevel.android.accessframework.Access
import com.mellelor.accessapp.MainActivity
import com.mellelor.accessapp.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import android.os.Looper
import app.about.TransportSettings
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class IdentificationScreenTest {
    private lateinit var activity: MainActivity

    private fun launch(ble: Boolean = true, bluetoothOn: Boolean = true, permissions: Boolean = true) {
        Phone.start(ble = ble, bluetoothOn = bluetoothOn, permissions = permissions)
        activity = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }.get()
    }

    /**
     * Reads whichever of the switcher's two views is current.
     */
    private fun hint() = ((activity.findViewById<TextSwitcher>(R.id.text_switcher)).currentView as TextView).text.toString()

    private fun string(id: Int) = activity.getString(id)

    private fun event(code: Int) {
        // Every event uses an empty bundle and the same second argument; only the code varies.
        Access.getDelegate().onIdentificationEvent(Bundle(), 3, code)
        Phone.settleUntil { true }
    }

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun visible(id: Int) = activity.findViewById<View>(id).isShown

    @Test
    fun identificationStatesShowTheirHintsAndRetryReturnsToTheFirst() {
        launch()
        // Starting an identification shows the wait hint.
        Access.getDelegate().getIdentifier(Bundle())
        Phone.settleUntil { true }
        assertEquals(string(R.string.hint_wait), hint())

        event(0x03020001)
        // An error hint is its message plus the code as eight hex digits.
        assertEquals(string(R.string.error_wrong_password) + "\nError code: 0x03020001", hint())
        assertTrue(visible(R.id.back_button))
        // The error hides the connectivity panel and offers the back button, which returns to the
        // bring-device hint.
        assertFalse(visible(R.id.connectivity_state_panel))
        activity.findViewById<View>(R.id.back_button).performClick()
        Phone.settleUntil { true }
        assertEquals(string(R.string.hint_bring_device), hint())

        event(0)
        assertEquals(string(R.string.hint_success), hint())
        // A success hint returns to the bring-device hint after 3 seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        assertEquals(string(R.string.hint_bring_device), hint())

        // A later result cancels the pending return to the first hint.
        event(0)
        event(0x02000001)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        assertEquals(string(R.string.error_timeout) + "\nError code: 0x02000001", hint())
    }

    @Test
    fun errorCodesMapToTheirMessages() {
        launch()
        // A code outside the known ones, 0x12345678, gets the unexpected-error text.
        mapOf(
            0x02000001 to R.string.error_timeout, 0x00000002 to R.string.error_operation_interrupted,
            0x04000000 to R.string.error_nfc_phone_moved_fast, 0x02000006 to R.string.error_ble,
            0x02000005 to R.string.error_wrong_configuration, 0x01000108 to R.string.error_wrong_password,
            0x01000407 to R.string.error_identification, 0x02000201 to R.string.error_default,
            0x12345678 to R.string.error_unexpected,
        ).forEach { (code, message) ->
            event(code)
            // %08x pads to eight lowercase hex digits: code 2 shows as 0x00000002.
            assertEquals(string(message) + "\nError code: 0x%08x".format(code), hint())
        }
    }

    @Test
    fun bannerShowsWhileOnlyNfcIsUsableUntilSkipped() {
        // With Bluetooth off only NFC is usable, which shows the banner; its secondary action
        // skips and hides it.
        launch(bluetoothOn = false)
        assertTrue(visible(R.id.banner))
        assertEquals(string(R.string.banner_nfc_supported_not_everywhere), activity.findViewById<TextView>(R.id.message).text.toString())
        activity.findViewById<View>(R.id.action_secondary).performClick()
        Phone.settleUntil { true }
        assertFalse(visible(R.id.banner))
    }

    @Test
    fun bannerWarnsOfMissingPermissionButNotOverAnError() {
        launch(permissions = false)
        assertTrue(visible(R.id.banner))
        event(0x02000001)
        // An error hides the missing-permission banner.
        assertFalse(visible(R.id.banner))
    }

    @Test
    fun nfcCheckboxSwitchesTheSettingWithItsTooltip() {
        launch()
        val nfc = activity.findViewById<CheckBox>(R.id.nfc_state)
        val settings = TransportSettings.getInstance(activity)
        nfc.performClick()
        // Unchecking turns HCE off and relabels the box; the condition waits for both.
        assertTrue(Phone.settleUntil { !settings.isHceEnabled && nfc.text.toString() == string(R.string.nfc_state_off) })
        assertFalse(nfc.isChecked)
        // The off state carries its own tooltip.
        assertEquals(string(R.string.tooltip_nfc_identification_disabled), nfc.tooltipText.toString())

        nfc.performClick()
        assertTrue(Phone.settleUntil { settings.isHceEnabled && nfc.text.toString() == string(R.string.nfc_state_on) })
        // Clicking again restores both the setting and the label.
        assertTrue(nfc.isChecked)
    }
}
