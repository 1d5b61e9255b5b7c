/*
 * Tells whether a read brought new data or none was available.
 */
package com.jetbrains.toolbox.processes

enum class ReadResult {
  NEW_DATA_ARRIVED,
  NOT_AVAILABLE,
}
