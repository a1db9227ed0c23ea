/*
 * Shortcuts that ask a ModuleRegistry whether one named module is installed.
 */
package app.about

fun ModuleRegistry.isBleInstalled() = getInstalledModules().contains("ble")

fun ModuleRegistry.isHceInstalled() = getInstalledModules().contains("hce")
