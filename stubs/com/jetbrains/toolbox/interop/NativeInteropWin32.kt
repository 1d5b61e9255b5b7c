// Stand-in for the host program's Windows interop (the Visual Studio setup API): it lists no instances.
package com.jetbrains.toolbox.interop

object NativeInteropWin32 {
    fun enumerateVisualStudio2017PlusInstances(callback: (String, String, String, String) -> Unit) {}
}
