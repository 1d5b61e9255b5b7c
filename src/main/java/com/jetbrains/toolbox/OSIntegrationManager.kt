package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

/**
 * The operating system services the rest of the program uses: opening addresses and files, the system proxy
 * settings, the file manager's name, and the directories that older IDE versions left behind.
 */
interface OSIntegrationManager {
  /** The name of the system file manager, as the UI shows it ("Show in ..."). */
  val fileManagerName: String

  fun editFile(filename: String)

  fun openEventLog(eventLogPath: String)

  fun openUrl(url: String)

  fun openSystemProxySettings()

  /** The recent projects files of the old config directories matching [patterns] and the [config] directory. */
  fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String>

  /** The directories matching [patterns] (each ending in `*`), with the version each one names. */
  fun getOldPaths(patterns: List<String>): List<Pair<String, File>>
}
