package com.jetbrains.toolbox

/** A Visual Studio 2017 or later instance as the setup API lists it. */
data class VisualStudio2017Instance(
    val instanceId: String,
    val version: String,
    val installPath: String,
    val displayName: String,
)
