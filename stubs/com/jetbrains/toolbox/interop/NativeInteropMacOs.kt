// Stand-in for the host program's macOS interop (the Dock): nothing is docked, so nothing is updated.
package com.jetbrains.toolbox.interop

object NativeInteropMacOs {
    fun updateDockedAppPathMac(oldPath: String, newPath: String): Boolean = false
}
