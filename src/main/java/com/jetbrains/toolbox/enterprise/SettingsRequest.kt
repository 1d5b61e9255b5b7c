package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS

/** What the enterprise server is told about this machine when it is asked for its settings. */
data class SettingsRequest(
  val tools: List<FeedFilter.AllowedTool>,
  val toolboxVersion: String = Build.version,
  val os: String = OS.type,
  val osVersion: String = OS.kernelVersion.toString(),
  val arch: String = OS.cpuArch,
)
