package com.jetbrains.toolbox

/** The program's links on the Linux desktop. */
class OSLinksLinux {
    companion object {
        /** The program's icon, kept with its data, shown with its notifications. */
        val iconFilename: String
            get() = (StandardPaths.appLocalDataLocationFile / "toolbox.svg").path
    }
}
