/*
 * Exposes start and stop of BLE identification through one lazily created process-wide instance.
 * getInstance uses double-checked locking on a volatile field, so only the Context of the first
 * call is used to build the BleIdentificationWorkerImpl.
 */
package com.dralevel.android.accessframework;

import android.content.Context;

import androidx.annotation.Keep;

@Keep
public abstract class BleIdentificationWorker {

    public static BleIdentificationWorker getInstance(Context context) {
        if (instance == null) {
            synchronized (BleIdentificationWorker.class) {
                if (instance == null) {
                    instance = new BleIdentificationWorkerImpl(context);
                }
            }
        }
        return instance;
    }


    private static volatile BleIdentificationWorker instance;


    public abstract void start();

    public abstract void stop();

}
