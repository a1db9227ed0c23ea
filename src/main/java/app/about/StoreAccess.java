/*
 * Returns the ModuleRegistry that its factory supplies for the given context.
 */
package app.about;

import android.content.Context;

public final class StoreAccess {
    public static ModuleRegistry getModuleRegistry(Context context) {
        return ModuleRegistry.ModuleRegistryFactory.getInstance(context);
    }
}
