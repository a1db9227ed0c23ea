package app.about;

import android.content.Context;

public final class StoreAccess {
    // Loads ModuleRegistry's companion when this class is first used
    static {
            ModuleRegistry.ModuleRegistryFactory companion = ModuleRegistry.ModuleRegistryFactory;
    }

    /**
     * Fetches the registry from the companion on each call, without caching it.
     */
    public static ModuleRegistry getStore(Context context) {
        return ModuleRegistry.ModuleRegistryFactory.getInstance(context);
    }
}
