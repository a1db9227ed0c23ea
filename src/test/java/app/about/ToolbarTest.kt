/*
 * Robolectric tests of the toolbar menu: the About dialog's exact text and its shareable
 * identifier, and the Send logs action's file-sharing intent and log contents. Each launch waits
 * until the identification screen's text switcher exists.
 */
package app.about

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.mellelor.accessapp.R
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ToolbarTest {
    private fun launch() = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }.get()

    @Test
    fun aboutShowsVersionIdentifierModulesAndYearAndSharesTheIdentifier() {
        val app = Phone.start()
        val toolbar = launch().findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.menu_about, 0)
        // Waits for the dialog to show before its message view is read.
        Phone.settleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val id = Phone.ANDROID_ID.uppercase()
        // The identifier is Phone's Android ID in upper case and the year comes from the current
        // clock, so the expected text is built at run time.
        assertEquals("Version 1.2.1, build 24\nIdentifier: $id\nModules: Bluetooth identification, NFC identification\n© $year",
            message.text.toString())

        // Exactly one clickable span must cover the identifier; clicking it starts the share.
        val start = message.text.indexOf(id)
        (message.text as Spanned).getSpans(start, start + id.length, ClickableSpan::class.java).single().onClick(message)
        // The started intent wraps the real share intent in EXTRA_INTENT, as a chooser does; the
        // untyped getter is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(id, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sendLogsOffersTheLogFilesWithTheLaunchLines() {
        val app = Phone.start()
        val toolbar = launch().findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.findItem(R.id.menu_send_logs).isVisible)
        toolbar.menu.performIdentifierAction(R.id.menu_send_logs, 0)

        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // The receiving app needs the read grant to open the content URIs.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val streams = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Exactly one log file is offered, through the app's content provider.
        assertEquals("content://com.mellelor.accessapp.SupportProvider/support/log0.txt", streams.single().toString())
        // Reading it back through the content resolver proves the provider serves the file; the
        // log is the assertion message, so a failure shows it.
        val log = app.contentResolver.openInputStream(streams.single())!!.reader().readText()
        assertTrue(log, log.contains("App launch system info:"))
        // The logged identifier is upper case, as in the About dialog.
        assertTrue(log, log.contains("ID: ${Phone.ANDROID_ID.uppercase()}"))
    }
}
