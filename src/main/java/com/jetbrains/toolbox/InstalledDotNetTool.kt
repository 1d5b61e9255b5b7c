/*
 * Holds one installed .NET tool's location and its version and hive fields.
 */
package com.jetbrains.toolbox

import java.io.File

internal data class InstalledDotNetTool(
    val path: File,
    val vsVersion:Int,
    val vsVersionMinor:Int,
    val shortName:String,
    val hive:String,
    val wave:Int,
)
