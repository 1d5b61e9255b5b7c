package com.jetbrains.toolbox

/** Where the shell launchers go when the settings name no folder: `scripts` in the program's data directory. */
class OSShellLaunchersPathResolver {
    fun resolveShellLinksTargetFolder(): String? = (StandardPaths.appLocalDataLocationFile / "scripts").absolutePath
}
