/*
 * Lists what the program asks of the desktop system: opening files, event logs, links and proxy
 * settings, and finding old configuration paths by pattern.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

interface OSIntegrationManager {
  val fileManagerName: String

  fun editFile(filename: String)

  fun openEventLog(eventLogPath: String)

  fun openUrl(url: String)

  fun openSystemProxySettings()

  fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String>

  fun getOldPaths(patterns: List<String>): List<Pair<String, File>>
}
