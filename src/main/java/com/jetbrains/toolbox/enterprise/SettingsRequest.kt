/*
 * Carries the allowed tools, with this build's version and the OS type, kernel version and
 * architecture as defaults.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS

data class SettingsRequest(
  val tools: List<FeedFilter.AllowedTool>,
  val toolboxVersion: String = Build.version,
  val os: String = OS.type,
  val osVersion: String = OS.kernelVersion.toString(),
  val arch: String = OS.cpuArch,
)
