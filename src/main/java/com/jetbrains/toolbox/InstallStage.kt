package com.jetbrains.toolbox

/** The stage of an installation that an additional install step belongs to. */
enum class InstallStage
