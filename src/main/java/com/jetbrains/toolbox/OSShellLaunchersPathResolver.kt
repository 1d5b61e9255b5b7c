/*
 * Puts shell launcher scripts in a scripts folder under the local app data location.
 */
package com.jetbrains.toolbox

class OSShellLaunchersPathResolver {
    fun resolveShellLinksTargetFolder(): String? = (StandardPaths.appLocalDataLocationFile / "scripts").absolutePath
}
