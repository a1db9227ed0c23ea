package com.mellelor.accessapp.ble

import android.content.Context
import app.about.StartupLottieController
import com.mellelor.accessapp.R
import onboarding.bluetooth.first
import onboarding.bluetooth.second
import onboarding.bluetooth.third
import v0.d_2
import v0.e_2

/**
 * Loads three Lottie animations into first, second and third. Completion gets null once all three
 * are set.
 */
object StartupLottieLoader : StartupLottieController.BleClient {
    private fun onBluetoothLoaded(completion: (Throwable?) -> Unit,d: d_2): Unit {
        first = d
        // Each success re-checks all three, so completion fires from whichever load finishes last,
        // in any order.
        if (isAvailable()) {
            completion(null)
        }
    }

    /**
     * Each failure calls completion separately. For example, two failed loads report twice, and
     * the null call never comes.
     */
    private fun onBluetoothError(compl: (Throwable?) -> Unit, e: Throwable) {
        compl(e)
    }

    private fun onHeadingLoaded(completion: (Throwable?) -> Unit,d: d_2): Unit {
        second = d
        if (isAvailable()) {
            completion(null)
        }
    }

    private fun onHeadingError(compl: (Throwable?) -> Unit, e: Throwable) {
        compl(e)
    }

    private fun onLocationLoaded(completion: (Throwable?) -> Unit,d: d_2): Unit {
        third = d
        if (isAvailable()) {
            completion(null)
        }
    }

    private fun onLocationError(compl: (Throwable?) -> Unit, e: Throwable) {
        compl(e)
    }

    /**
     * True only when all three animations are loaded. Loading one twice does not count as another.
     */
    override fun isAvailable() = (first != null) && (second != null) && (third != null)

    override fun start(context: Context, completion: (Throwable?) -> Unit) {
        e_2.m(context, R.raw.lottie_bluetooth)
            .f{ d -> onBluetoothLoaded(completion, d) }
            .e{ e -> onBluetoothError(completion, e)}
        e_2.m(context, R.raw.lottie_heading)
            .f { d -> onHeadingLoaded(completion, d) }
            .e { e -> onHeadingError(completion, e) }
        e_2.m(context, R.raw.lottie_location)
            .f  { d -> onLocationLoaded(completion, d) }
            .e { e -> onLocationError(completion, e) }

    }
}
