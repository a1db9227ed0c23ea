/*
 * Plays a vibration waveform on any API level, using VibrationEffect from Android O and the older
 * pattern call below it; repeat is the index to loop from, or -1 for none.
 */
package com.mellelor.accessapp

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

internal object VibratorHelper {
    @Suppress("DEPRECATION")
    fun vibrate(vibrator: Vibrator, pattern: LongArray, repeat: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat))
        } else {
            vibrator.vibrate(pattern, repeat)
        }
    }
}
