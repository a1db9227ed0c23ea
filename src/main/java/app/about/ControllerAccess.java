package app.about;

import android.content.Context;

public final class ControllerAccess {
    // Loads IdentifierProvider's companion when this class is first used
    static {
        IdentifierProvider.IdentifierProviderFactory companion = IdentifierProvider.IdentifierProviderFactory;
    }

    /**
     * Looks up the companion's instance on every call; nothing is cached here.
     */
    public static IdentifierProvider getController(Context context) {
        return IdentifierProvider.IdentifierProviderFactory.getInstance(context);
    }
}
