package com.jetbrains.toolbox

/** How a channel's update filter takes a feed entry. */
enum class AcceptionLevels { ACCEPTED, SKIPPED, DECLINED }
