/*
 * Returns the IdentifierProvider that its factory gives for the supplied context.
 */
package app.about;

import android.content.Context;

public final class ControllerAccess {
    public static IdentifierProvider getIdentifierProvider(Context context) {
        return IdentifierProvider.IdentifierProviderFactory.getInstance(context);
    }
}
