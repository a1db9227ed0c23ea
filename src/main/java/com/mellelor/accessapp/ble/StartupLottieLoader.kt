/*
 * Loads three Lottie compositions asynchronously into shared slots and reports the result through
 * one completion callback. start issues three independent loads. Each success handler stores its
 * composition and calls completion(null) only once isAvailable sees all three slots filled, so the
 * last load to succeed is the one that reports. Each failure passes its own error to completion
 * immediately, regardless of the other loads.
 */
package com.mellelor.accessapp.ble

import android.content.Context
import app.about.StartupLottieController
import com.mellelor.accessapp.R
import onboarding.bluetooth.bluetoothComposition
import onboarding.bluetooth.headingComposition
import onboarding.bluetooth.locationComposition
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory

/**
 * Loads the Bluetooth, heading and location Lottie animations into the onboarding's slots.
 * Completion gets null once all three are set.
 */
object StartupLottieLoader : StartupLottieController.BleClient {
    private fun onBluetoothLoaded(completion: (Throwable?) -> Unit,d: LottieComposition): Unit {
        bluetoothComposition = d
        // For example, if heading and location are already stored, this Bluetooth result fills the
        // last slot and triggers completion; otherwise nothing is reported yet.
        if (isAvailable()) {
            completion(null)
        }
    }

    private fun onBluetoothError(compl: (Throwable?) -> Unit, e: Throwable) {
        compl(e)
    }

    private fun onHeadingLoaded(completion: (Throwable?) -> Unit,d: LottieComposition): Unit {
        headingComposition = d
        if (isAvailable()) {
            completion(null)
        }
    }

    private fun onHeadingError(compl: (Throwable?) -> Unit, e: Throwable) {
        compl(e)
    }

    private fun onLocationLoaded(completion: (Throwable?) -> Unit,d: LottieComposition): Unit {
        locationComposition = d
        if (isAvailable()) {
            completion(null)
        }
    }

    private fun onLocationError(compl: (Throwable?) -> Unit, e: Throwable) {
        compl(e)
    }

    /**
     * Checks only the three shared slots, not which call filled them.
     */
    override fun isAvailable() = (bluetoothComposition != null) && (headingComposition != null) && (locationComposition != null)

    /**
     * The three loads are not ordered relative to each other, so their handlers run in whatever
     * order the loads finish.
     */
    override fun start(context: Context, completion: (Throwable?) -> Unit) {
        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_bluetooth)
            .addListener { d -> onBluetoothLoaded(completion, d) }
            .addFailureListener { e -> onBluetoothError(completion, e)}
        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_heading)
            .addListener { d -> onHeadingLoaded(completion, d) }
            .addFailureListener { e -> onHeadingError(completion, e) }
        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_location)
            .addListener { d -> onLocationLoaded(completion, d) }
            .addFailureListener { e -> onLocationError(completion, e) }

    }
}
