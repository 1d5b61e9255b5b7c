package com.jetbrains.toolbox.processes

/** What one read of a process's output stream brought. */
enum class ReadResult {
  NEW_DATA_ARRIVED,
  NOT_AVAILABLE,
}
