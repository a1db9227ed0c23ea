/*
 * Non-instantiable helper that maps any context to its application context.
 */
package util;

import android.content.Context;

public final class ContextHelper {
    private ContextHelper() {
    }

    /** The application context, so that a long-lived holder never keeps an activity. */
    public static Context getAppContext(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when there is no application context.
        return app != null ? app : context;
    }
}
