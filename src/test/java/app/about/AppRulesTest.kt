/*
 * Robolectric tests of several app-wide rules: transport settings and their listeners, the banner
 * builder's action order, uncaught-exception chaining, two type-attribute constants, and startup
 * animation readiness. Each test starts its own app through the Phone test helper.
 */
package app.about

import android.view.View
import app.config.TypeAttributes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppRulesTest {

    @Test
    fun transportSettingsStartOnAndTellTheirListeners() {
        val settings = TransportSettings.getInstance(Phone.start())
        assertTrue(settings.isBleEnabled)
        assertTrue(settings.isHceEnabled)
        var changes = 0
        // The listener counts calls; only the BLE change happens while it is registered, so the
        // HCE change after removal leaves the count at 1.
        val listener = TransportSettings.Listener { changes++ }
        settings.addListener(listener)
        settings.isBleEnabled = false
        assertFalse(settings.isBleEnabled)
        settings.removeListener(listener)
        settings.isHceEnabled = false
        assertEquals(1, changes)
    }

    @Test
    fun bannerBuilderKeepsSecondaryActionBehindPrimary() {
        val context = Phone.start()
        val noop = MessageBanner.ActionListener { }
        assertThrows(IllegalStateException::class.java) {
            // A secondary action without a primary one is refused.
            MessageBanner.Builder(context, "text").setSecondaryAction("later", noop)
        }
        val builder = MessageBanner.Builder(context, "text").setPrimaryAction("now", noop).setSecondaryAction("later", noop)
        // Clearing the primary action while a secondary one exists is refused too.
        assertThrows(IllegalStateException::class.java) { builder.setPrimaryAction(null, noop) }
        // Clearing in the other order, secondary first, succeeds and leaves a banner with no
        // actions.
        val banner = builder.setSecondaryAction(null, noop).setPrimaryAction(null, noop).build()
        assertNull(banner.primaryAction)
        assertNull(banner.primaryActionListener)
        assertNull(banner.secondaryActionListener)
    }

    @Test
    fun uncaughtExceptionsAreHandedOnToThePreviousHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = ArrayList<Throwable>()
        // The recording handler is installed before Phone.start so that it is the previous handler
        // when the app starts; the handler in place afterwards must pass the failure on to it
        // exactly once.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        try {
            Phone.start()
            val failure = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), failure)
            assertEquals(listOf(failure), handedOn)
        } finally {
            // Restores the original handler so later tests in the same process are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun reifiedDefaultIsReifiedAndANullableCopyIsNullable() {
        assertTrue(TypeAttributes.REIFIED_DEFAULT.isReified)
        assertFalse(TypeAttributes.REIFIED_DEFAULT.isNullable)
        assertTrue(TypeAttributes.DEFAULT_NON_NULL.copyAsNullable().isNullable)
    }

    @Test
    fun startupIsReadyOnceEveryAnimationIsLoaded() {
        val app = Phone.start(ble = false)
        Phone.settleUntil { StartupLottieController.isReady() }
        // Clearing the send-email dependency is expected to drop readiness, as the next assertion
        // checks, so that initialize can be watched from an unready start.
        DependencyRegistry.setSendEmail(null)
        assertFalse(StartupLottieController.isReady())
        val heard = ArrayList<Boolean>()
        // Registered before initialize, so every notification from the new load is recorded with
        // the readiness seen at that moment.
        StartupLottieController.addListener { heard.add(StartupLottieController.isReady()) }
        StartupLottieController.initialize(app)
        assertTrue(Phone.settleUntil { StartupLottieController.isReady() })
        // Every load reports, but listeners hear only loads that leave everything ready.
        assertTrue(heard.isNotEmpty() && heard.all { it })
    }
}
