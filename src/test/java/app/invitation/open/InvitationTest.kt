/*
 * Drives invitation links through the app under Robolectric. A link from
 * AccessServer.invitationLink arrives as an ACTION_VIEW intent, either at launch or at a screen
 * that is already running. The tests check that the server entry reaches storage, that a mail
 * answer is offered, and that the flow ends on the main screen. Storage is always read through a
 * fresh ServerDataProvider, so a hit means the entry was written out and not only held in memory.
 * Bad links must show their own toast and store nothing.
 */
package app.invitation.open

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextSwitcher
import com.mellelor.accessapp.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import server.AccessServer
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class InvitationTest {
    private val guid = ByteArray(16) { it.toByte() }
    private val key = ByteArray(16) { (0xA0 + it).toByte() }

    /**
     * withoutField is passed straight to invitationLink. The default 0 gives the complete link
     * that the other tests accept, while 6 gives a link the app cannot save.
     */
    private fun link(withoutField: Int = 0) = Intent(Intent.ACTION_VIEW, Uri.parse(
        AccessServer.invitationLink("Office", guid, key, "admin@office.example", 1, 42, withoutField)))

    @Test
    fun invitationIsSavedAndAnsweredByEmailThenBegins() {
        val app = Phone.start()
        // The launch waits until the send-mail button exists, so the invitation has been parsed
        // and shown before the store is read.
        val activity = Phone.launch(link()) { it.findViewById<View>(R.id.button_send_mail) != null }.get()

        // A new provider reads the file, as the app does after a restart.
        assertArrayEquals(key, ServerDataProvider(app).findServer(ServerGuid(guid))!!.serverKey)

        activity.findViewById<View>(R.id.button_send_mail).performClick()
        // The click starts a chooser rather than the mail app, so the actual SENDTO intent has to
        // be unwrapped from EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val uri = mail.data.toString()
        assertTrue(uri, uri.startsWith("mailto:admin@office.example?subject=Phone%20registration&body="))
        // Only the part after "&body=" is decoded, and it must hold a new line followed by the
        // literal characters $01.
        assertTrue(uri, Uri.decode(uri.substringAfter("&body=")).contains("\n$01"))

        // The begin button appears only after the mail step has settled. Clicking it must bring
        // back the main screen with its text switcher.
        assertTrue(Phone.settleUntil { activity.findViewById<View>(R.id.button_begin) != null })
        activity.findViewById<View>(R.id.button_begin).performClick()
        assertTrue(Phone.settleUntil { activity.findViewById<TextSwitcher>(R.id.text_switcher) != null })
    }

    @Test
    fun invitationReachesRunningAppAsNewIntent() {
        val app = Phone.start()
        val controller = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }
        controller.newIntent(link())
        assertTrue(Phone.settleUntil { controller.get().findViewById<View>(R.id.button_send_mail) != null })
        assertArrayEquals(key, ServerDataProvider(app).findServer(ServerGuid(guid))!!.serverKey)
    }

    @Test
    fun invitationArrivingWhileStoppedIsShownOnceOnReturn() {
        val app = Phone.start()
        val controller = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }
        controller.pause().stop()
        controller.newIntent(link()).saveInstanceState(Bundle())
        // Saved while the state is saved, the invitation waits for the screen to start again.
        Phone.settleUntil { ServerDataProvider(app).findServer(ServerGuid(guid)) != null }
        // The short sleep gives work off the main thread time to finish. The settle after it runs
        // whatever that work posted, so nothing is still pending when the screen restarts.
        Thread.sleep(100)
        Phone.settleUntil { true }
        controller.restart().resume()
        assertTrue(Phone.settleUntil { controller.get().findViewById<View>(R.id.button_send_mail) != null })
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(Phone.settleUntil { controller.get().findViewById<View>(R.id.button_send_mail) == null })

        // A second full stop and return must not show the invitation again, because the first
        // return used it up.
        controller.pause().stop().restart().resume()
        Phone.settleUntil { true }
        assertNull(controller.get().findViewById<View>(R.id.button_send_mail))
    }

    @Test
    fun badLinksShowTheirErrorAndSaveNothing() {
        val app = Phone.start()
        val controller = Phone.launch { it.findViewById<TextSwitcher>(R.id.text_switcher) != null }

        // A link whose query cannot be read is refused before anything is stored.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("spnx://www.accessvendor.example?0x12")))
        Phone.settleUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals(app.getString(R.string.toast_cannot_open_link), ShadowToast.getTextOfLatestToast())

        controller.newIntent(link(withoutField = 6))
        // ShadowToast counts every toast shown during the test, so the second link waits for a
        // count of 2.
        Phone.settleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals(app.getString(R.string.toast_cannot_save_id_data), ShadowToast.getTextOfLatestToast())
        // The link that parses but cannot be saved must leave no entry behind.
        assertNull(ServerDataProvider(app).findServer(ServerGuid(guid)))
    }
}
