// Stand-in for the host program's bridge to the macOS Objective-C runtime, which is not here: each call gives the
// null object, so a macOS notification is not shown. Only the members that the built files call.
package com.jetbrains.toolbox.interop

object Foundation {
    data class ID(val pointer: Long)

    private val NIL = ID(0)

    fun getClass(name: String): ID = NIL

    fun invoke(receiver: ID, selector: String, vararg args: Any): ID = NIL

    fun nsString(text: String): ID = NIL
}
