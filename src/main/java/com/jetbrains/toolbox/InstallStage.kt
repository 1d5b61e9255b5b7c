package com.jetbrains.toolbox

/**
 * Declares InstallStage as an enum type that lists no constants.
 */
enum class InstallStage
