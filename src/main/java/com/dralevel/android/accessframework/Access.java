/*
 * Holds one process-wide Delegate that the host application installs with setDelegate and the
 * framework reads back with getDelegate. The nested interface is the set of callbacks through
 * which the framework asks for identifiers and keys, checks foreground state, and reports
 * identification events and scan failures.
 */
package com.dralevel.android.accessframework;

import android.os.Bundle;

import androidx.annotation.Keep;

@Keep
public final class Access {


    private Access() {
        // No need instantiate
    }

    public static Delegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(Delegate delegate) {
        Access.delegate = delegate;
    }


    /**
     * Volatile, so a delegate set on one thread is seen by any thread that calls getDelegate
     * afterwards. It stays null until setDelegate is called.
     */
    private static volatile Delegate delegate;


    /**
     * Интерфейс управления идентификатором. Вызывается для организации идентификации.
     */
    @Keep
    public interface Delegate {

        /**
         * Event code for an identification begin.
         */
        int EVENT_CODE_IDENTIFICATION_BEGIN = 2;

        /**
         * Event code for an identification done.
         */
        int EVENT_CODE_IDENTIFICATION_DONE = 3;

        /**
         * Event code for the case when identification impossible.
         */
        int EVENT_CODE_IDENTIFICATION_IMPOSSIBLE = 1;

        int STATUS_IMPOSSIBLE_DEVICE_NOT_SECURE = 1;


        byte[] getIdentifier(Bundle params);

        byte[] getKey(byte[] id);

        boolean isInForeground();

        void onIdentificationEvent(Bundle params, int eventCode, int status);

        void onScanFailed(int errorCode);

    }
}
