/*
 * Lists installed module names and hands out one shared SplitModuleRegistry, created lazily with
 * double-checked locking.
 */
package app.about

import android.content.Context

interface ModuleRegistry {
    fun getInstalledModules(): Set<String>

    companion object ModuleRegistryFactory {
        @Volatile
        private var cachedModules: ModuleRegistry? = null

        // Only the first caller's context builds the instance; contexts passed later are ignored.
        fun getInstance(context: Context): ModuleRegistry {
            if (cachedModules == null) {
                synchronized(ModuleRegistry::class.java) {
                    if (cachedModules == null) cachedModules = SplitModuleRegistry(context)
                }
            }

            return cachedModules!!
        }
    }
}
