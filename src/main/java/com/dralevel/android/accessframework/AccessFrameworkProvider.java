/*
 * Lazily creates one shared AccessController behind double-checked locking and hands that same
 * instance to every caller.
 */
package com.dralevel.android.accessframework;

import android.content.Context;

import java.util.Objects;

public final class AccessFrameworkProvider {

    /**
     * Only the context from the call that finds no instance builds it; once the instance exists,
     * later contexts are ignored.
     */
    public static AccessController getInstance(Context context) {
        AccessController delegate = AccessDelegateHolder.delegate;
        if (null == delegate) {
            synchronized (AccessController.class) {
                delegate = AccessDelegateHolder.delegate;
                if (null == delegate) {
                    AccessDelegateHolder.delegate = new IdentificationHelperImpl(context);
                }
            }
        }
        delegate = AccessDelegateHolder.delegate;
        return Objects.requireNonNull(delegate);
    }
}
