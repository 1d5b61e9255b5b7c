package com.jetbrains.toolbox

/** The type of a tool as the feed names it. */
typealias ApplicationType = String
