package com.mellelor.accessapp

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.about.NavigationFragment
import app.about.StartupLottieController
import app.about.StartupLottieController.Listener
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.material.transition.MaterialFadeThrough

/**
 * Shows either the splash fragment or the intent-handling fragment in the content view. Which one
 * depends on the Android version and on whether StartupLottieController reports ready.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The checks below compare exact classes, so a subclass of these fragments would not match
         * them.
         */
        private val splashFragmentClass: Class<out SplashScreen> = LogoSplashFragment::class.java
        private val intentFragmentClass: Class<out IntentHandlingFragment> = NavigationFragment::class.java
        private val containerId = android.R.id.content
    }

    @SuppressLint("CustomSplashScreen")
    open class SplashScreen : Fragment {
        private var splashFinished : Boolean = false

        constructor() : super()

        constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

        /**
         * A new instance starts at false, and the flag turns true only in finishSplash.
         */
        fun isSplashFinished(): Boolean {
            return splashFinished
        }

        @CallSuper
        protected fun finishSplash() {
            splashFinished = true
            (requireActivity() as MainActivity).navigateIfReady()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            exitTransition = MaterialFadeThrough()
        }
    }

    abstract class IntentHandlingFragment : Fragment {
        constructor() : super()

        constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

        abstract fun handleIntent(intent: Intent)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            enterTransition = MaterialFadeThrough()
        }
    }

    /** Helper listener that removes itself after first callback. */
    private class SelfRemovingListener(
        private val controller: StartupLottieController,
        private val listener: Listener
    ) : Listener {
        /**
         * It removes itself before forwarding, so the wrapped listener runs only once even if it
         * causes another change.
         */
        override fun onChanged() {
            controller.removeListener(this)
            listener.onChanged()
        }
    }

    /** The listener of [whenReady], removed when the activity is destroyed before it runs. */
    private var readyListener: Listener? = null

    /** Runs [listener] once, on the next change reported by [controller]. */
    private fun whenReady(controller: StartupLottieController, listener: Listener) {
        controller.addListener(SelfRemovingListener(controller, listener).also { readyListener = it })
    }

    private fun getCurrentFragment(): Fragment? =
        supportFragmentManager.findFragmentById(containerId)

    /** Immediately navigate if splash is already complete and assets are ready. */
    private fun navigateIfReady() {
        // Only a visible splash is replaced. If the intent fragment or nothing is shown, nothing
        // happens, so a late finishSplash cannot add a second intent fragment.
        if (StartupLottieController.isReady()) {
            val current = getCurrentFragment()
            if (current?.javaClass == splashFragmentClass) {
                replaceFragment(intentFragmentClass.newInstance())
            }
        }
    }

    private fun replaceFragment(fragment: Fragment?) {
        // A null fragment means clear the container. If the container is already empty, nothing is
        // committed.
        val trx = if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(containerId, fragment).setPrimaryNavigationFragment(fragment)
        } else {
            val current = getCurrentFragment() ?: return
            supportFragmentManager.beginTransaction().remove(current)
        }
        trx.commitNowAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start time for the minimum display time of the system splash.
        val startTime = SystemClock.uptimeMillis()
        val splashScreen = installSplashScreen()
        val isMainAction = Intent.ACTION_MAIN == intent?.action

        // Navigate once the startup assets are ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ with assets missing, the container is emptied and the intent fragment
            // is added only by the ready callback.
            if (!StartupLottieController.isReady()) {
                replaceFragment(null)
                whenReady(StartupLottieController) {
                    replaceFragment(intentFragmentClass.newInstance())
                }
                return
            } else {
                // Keep the system splash screen shortly after a launcher start or while assets are missing
                splashScreen.setKeepOnScreenCondition {
                    // Example: on a launcher start with assets ready, the system splash stays
                    // until 800 ms after onCreate. On any other start it is dismissed as soon as
                    // the assets are ready.
                    val splashScreenMinimumShowTimeMs = 800L
                    val recent = SystemClock.uptimeMillis() - startTime < splashScreenMinimumShowTimeMs
                    val ready = StartupLottieController.isReady()
                    (isMainAction && recent) || !ready
                }
            }
        } else {
            // Below Android 12 the app shows its own splash fragment until the assets are loaded
            if (!StartupLottieController.isReady()) {
                // A splash restored by the system is kept rather than replaced by a fresh one.
                val current = getCurrentFragment()
                if (current?.javaClass != splashFragmentClass) {
                    replaceFragment(splashFragmentClass.newInstance())
                }
                whenReady(StartupLottieController) {
                    // A new intent may have replaced the splash already; then nothing is left to
                    // do. A launcher start switches at once. Otherwise the switch waits for the
                    // animation, and if it has not finished, finishSplash switches later.
                    val splash = getCurrentFragment() as? SplashScreen ?: return@whenReady
                    if (isMainAction || splash.isSplashFinished()) {
                        replaceFragment(intentFragmentClass.newInstance())
                    }
                }
                return
            } else {
                val current = getCurrentFragment()
                if (current?.javaClass == intentFragmentClass) {
                    // Fragment is already shown
                    return
                }
            }
        }

        // Default case: assets already available.
        replaceFragment(intentFragmentClass.newInstance())
    }

    override fun onDestroy() {
        super.onDestroy()
        readyListener?.let(StartupLottieController::removeListener)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only VIEW intents are forwarded. The notification's content intent carries no action, so
        // it stops here.
        if ((intent == null) || (Intent.ACTION_VIEW != intent.action)) {
            return
        }
        // If the splash or nothing is shown, a new intent fragment is put in place first.
        var current = getCurrentFragment() as? IntentHandlingFragment
        if (null == current) {
            current = intentFragmentClass.newInstance()
            // Put fragment in place
            replaceFragment(current)
        }
        // Handle intent
        current.handleIntent(intent)
    }
}
