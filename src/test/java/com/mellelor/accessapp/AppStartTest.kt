/*
 * Starts a fresh app process with every feature present, permitted and switched on, opens
 * MainActivity, and checks that the identification screen shows its first hint with the NFC and
 * Bluetooth boxes ticked.
 */
package com.mellelor.accessapp

import android.widget.CheckBox
import android.widget.TextSwitcher
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStartTest {

    @Test
    fun launchShowsIdentificationScreenWithFirstHint() {
        val app = Phone.start()
        // launch() also waits up to 10 s for a fragment, but its result goes unchecked, so a
        // screen that never appears fails at the lookup below instead.
        val activity = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }.get()

        val hint = activity.findViewById<TextSwitcher>(R.id.text_switcher).currentView as TextView
        assertEquals(app.getString(R.string.hint_bring_device), hint.text.toString())
        assertTrue(activity.findViewById<CheckBox>(R.id.nfc_state).isChecked)
        assertTrue(activity.findViewById<CheckBox>(R.id.bluetooth_state).isChecked)
    }
}
