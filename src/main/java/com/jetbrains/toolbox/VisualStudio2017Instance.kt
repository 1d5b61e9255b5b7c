/*
 * Holds an instance's id, version, install path and display name.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(
    val instanceId: String,
    val version: String,
    val installPath: String,
    val displayName: String,
)
