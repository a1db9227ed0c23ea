/*
 * Backs ModuleRegistry with Play Core's SplitInstallManager, returning whatever installed-module
 * set the manager reports on each call.
 */
package app.about

import android.content.Context
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory

internal class SplitModuleRegistry(context: Context) : ModuleRegistry {
    private val splitManager: SplitInstallManager = SplitInstallManagerFactory.create(context)

    override fun getInstalledModules(): Set<String> {
        return splitManager.installedModules
    }
}
