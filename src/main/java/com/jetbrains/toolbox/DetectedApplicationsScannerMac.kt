package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

/**
 * A scanner for the apps installed on macOS. It walks the application directories and
 * picks up the bundles that can be IntelliJ-based applications.
 */
class DetectedApplicationsScannerMac(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {
  override fun scan() {
    Logger.info(lookupStrings[1])

    scanDirectory(File(lookupStrings[10]))

    scanDirectory(StandardPaths.home / lookupStrings[7])
  }

  private fun scanDirectory(dir: File, goDeeper: Boolean = true) {
    for (child in dir.listFiles { file -> file.isDirectory } ?: emptyArray()) {
      if (child.name.endsWith(lookupStrings[11])) {
        // Bundles that are not IntelliJ applications are skipped without looking inside them
        if (!canBeIntelliJApplicationName(child.name)) {
          continue
        }
        scanApplicationByInstallDir(child.canonicalPath)
        continue
      }
      if (Files.isSymbolicLink(child.toPath()) || !goDeeper) {
        continue
      }
      scanDirectory(child, goDeeper = false)
    }
  }

  override fun augmentProductCode(code: String, installDir: String): String {
    try {
      val vmOptions = (File(installDir) / lookupStrings[4] / lookupStrings[8]).readText()
      if (arm64Regex.containsMatchIn(vmOptions)) {
        return code + lookupStrings[13]
      }
    }
    catch (_: Throwable) { }
    return code
  }

  private val arm64Regex = Regex(lookupStrings[3])

  companion object {
    private val lookupStrings = arrayOf("ăçáÒáëỈâÂỵ§æ٨ؐО", "ăçáÒáëỈâÂỵ§æóԨ&צ", "ăçáÒáëЈâÂỵ§æǨ-", "\"þÖýºÂâú)ŞÄijèÒý", "ãÎáÔâì§æÀר٤֮Ԕ$", "\"è", "ŞÄÛ¬Öý³ñĩ", "ãèáÚâêộæׁƨȐӖޒ", "ŞÁă×", "ăÒáÚâÐâæëּ-ԀϨԔږ", "ăçáÒáëỈâÂỵ§æ٨՘Ɣ", "ŞÁă×ºÓâË÷óúßüèĤ", "ŞÄÛă×", "ŞÍÔĪØâÑ±áĭσçɐǜޤ")
  }
}
