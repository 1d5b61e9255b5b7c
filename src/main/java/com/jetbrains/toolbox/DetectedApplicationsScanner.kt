/*
 * Picks one template per product code from a remote feed, then lets a subclass's scan find
 * installations on disk and turns each one into a local feed item built from a copy of the
 * matching template. start fills the template map and a list of lowercase name fragments, calls
 * scan, and returns the collected results. Subclasses use canBeIntelliJApplicationName,
 * scanApplicationByInstallDir and addFeedItem from their scan. Only the result list is cleared per
 * call; templates and fragments build up across calls. The keys, file names, suffixes and log text
 * used throughout come from a packed table in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import java.util.Locale
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {
  /**
   * Keyed by product code, possibly with strings[6] appended; for each key the feed entry with the
   * lowest quality order is kept.
   */
  private val intelliJCodeToTemplate: MutableMap<String, JsonObject> = mutableMapOf()
  /**
   * Fragments are only appended, so duplicates can appear.
   */
  private val possibleNames: MutableList<String> = ArrayList()


  fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
    feedItemsScanResult.clear()

    for (remote in remoteFeed) {
      try {
        val productBlock: JsonObject = remote.toJson()

        // Entries with no nested strings[46] → strings[0] value are skipped.
        val productCode = productBlock[strings[46]]?.toObject()?.get(strings[0])?.asText("")
        if (productCode.isNullOrEmpty()) continue

        val sourceText: String = productBlock[strings[11]].asText("")
        // A source text ending in strings[41] gives the code a separate slot, so both variants of
        // a product can keep their own template.
        val finalProductCode: String = if (sourceText.endsWith(strings[41])) {
          productCode + strings[6]
        }
        else {
          productCode
        }

        val cached = intelliJCodeToTemplate[finalProductCode]

        if (cached != null) {
          // A missing quality order counts as 0, so such a template is replaced only by a negative
          // order.
          val curQualityOrder = cached[strings[7]].toObject()[strings[28]].toInt(0)
          // Replacement needs a strictly lower order: with a cached 2, a new 1 replaces it, while
          // a new 2 or 3 is skipped.
          if (remote.qualityOrder() >= curQualityOrder) {
            continue
          }
        }

        intelliJCodeToTemplate[finalProductCode] = productBlock

        // Names are collected only when the entry becomes the template; "Foo Bar Ultimate" yields
        // just "ultimate", because three-letter words are dropped.
        val names = remote.presentableFullName.split(" ")
          .filter { it.isNotBlank() }
          .map { it.trim().lowercase(Locale.getDefault()) }
          .filter { it.length > 3 }

        possibleNames.addAll(names)

        val build = remote.build.lowercase(Locale.getDefault())
        if (build.length > 3) {
          possibleNames.add(build)
        }
      }
      catch (e: Throwable) {
        // A failing entry is logged and skipped, so the rest of the feed is still read.
        Logger.error(e, strings[18] + remote.applicationType + " " + remote.build + strings[64] + e.message)
      }
    }
    Logger.info(strings[43] + intelliJCodeToTemplate.keys.joinToString(strings[42]))
    Logger.info(strings[48] + possibleNames.joinToString(strings[62]))
    // scan must run after the templates are filled, because every build-file lookup depends on
    // them.
    scan()

    // The internal list itself is returned, and the next start call clears it.
    return feedItemsScanResult
  }

  abstract fun scan()

  /**
   * An override can return a more specific code for the install path; it is looked up before the
   * plain code.
   */
  protected open fun augmentProductCode(code: String, path: String): String = code

  protected fun canBeIntelliJApplicationName(
    appName: String
  ): Boolean {
    // Three fixed substrings match regardless of case before the feed-derived fragments are tried.
    if (appName.contains(strings[50], true)) return true
    if (appName.contains(strings[47], true)) return true
    if (appName.contains(strings[20], true)) return true

    val normalizedName = appName.lowercase(Locale.getDefault())
    for (e in possibleNames) {
      // Matching is by substring, so the fragment "ultimate" matches "MyUltimate App".
      if (e.length > 3 && normalizedName.contains(e)) return true
    }
    return false
  }

  fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
    if (dirPath.isEmpty()) return

    val installFolder = File(dirPath)
    if (!installFolder.exists()) return

    // On macOS only paths ending in strings[38] count, and the Windows uninstall hint is not
    // passed on.
    if (OS.isMac()) {
      if (!dirPath.endsWith(strings[38])) return

      val buildTxtFile = File(installFolder, strings[58])
      scanApplicationBuildTxt(installFolder.canonicalPath, buildTxtFile.absolutePath)
      return
    }

    val buildTxtFile = File(installFolder, strings[37])
    scanApplicationBuildTxt(installFolder.canonicalPath, buildTxtFile.absolutePath, windowsUninstall)
  }

  private fun scanApplicationBuildTxt(installDir: String, buildTxtPath: String, windowsUninstall: String? = null) {
    val buildTxt = File(buildTxtPath)
    val buildTxtExists = buildTxt.exists()
    Logger.debug(strings[31] + buildTxtPath + strings[68] + buildTxtExists)
    if (!buildTxtExists) {
      return
    }

    // Files over 1024 bytes are rejected without being read.
    if (buildTxt.length() > 1024) {
      Logger.warn(buildTxtPath + strings[23])
      return
    }

    val buildTxtContent: String
    try {
      buildTxtContent = buildTxt.readText()
    }
    catch (e: IOException) {
      Logger.error(e)
      return
    }

    Logger.info(strings[30] + installDir + strings[53] + buildTxtContent)

    val productInfoFile = buildTxt.parentFile / strings[44]
    // The content must have exactly one dash: "AB-12.3" gives code "AB" and "12.3", but no dash or
    // two dashes ends the scan, even when the product info file exists.
    val splitResult = buildTxtContent.split("-")
    if (splitResult.size != 2) return

    val parsedProductInfo: ProductInfo? = if (productInfoFile.exists()) {
      try {
        jsonx.decodeFromString(ProductInfo.serializer(), productInfoFile.readText())
      }
      catch (e: Throwable) {
        Logger.warn(e, strings[40])
        null
      }
    }
    else {
      null
    }

    // product info is not available, fall back to the build txt contents
    val productInfo: ProductInfo = parsedProductInfo ?: ProductInfo(splitResult[1], splitResult[1], splitResult[0])

    // subclasses may map the product code to a more specific one for this installation
    val augmentedProductCode = augmentProductCode(productInfo.productCode, installDir)

    // The augmented code is tried first and the plain code is the fallback.
    var intelliJFamilyCodeEntry = intelliJCodeToTemplate[augmentedProductCode]
    if (intelliJFamilyCodeEntry == null) {
      intelliJFamilyCodeEntry = intelliJCodeToTemplate[productInfo.productCode]
    }

    if (intelliJFamilyCodeEntry == null) {
      Logger.warn(strings[61] + productInfo.productCode)
      return
    }

    // The template is copied, so the cached JSON stays as it was for later installations.
    val map = intelliJFamilyCodeEntry.toMutableMap()
    val subsection = map[strings[27]].toObject().toMutableMap()
    if (OS.isMac()) {
      subsection.put(strings[24], false)
    }

    map.put(strings[29], productInfo.version)
    // Only the first two dot parts are kept: "12.3.4" becomes "12.3", and "5" stays "5".
    val baseVersion = productInfo.version.split(".").take(2).joinToString(".")

    // The strings[10] value under strings[1] is carried over, or 0 if it is absent, and written
    // next to the base version.
    val existingValue = map[strings[1]].toObject()[strings[10]] ?: JsonPrimitive(0)
    map[strings[4]] = JsonObject(mapOf(
      strings[69] to JsonPrimitive(baseVersion),
      strings[10] to existingValue))

    map.put(strings[14], productInfo.buildNumber)
    // The edited subsection is stored under strings[59], which is the key the relative path is
    // read from below.
    map.put(strings[59], subsection)

    try {
      val svgIconPath: String? = productInfo.svgIconPath

      if (!svgIconPath.isNullOrEmpty()) {
        val svgFile = buildTxt.parentFile / svgIconPath
        if (svgFile.exists()) {
          // The icon is embedded inline as the strings[39] prefix plus the Base64 of the file
          // bytes.
          map.put(strings[49], strings[39] + Base64.getEncoder().encodeToString(svgFile.readBytes()))
        }
      }
    }
    catch (e: Throwable) {
      // Icon errors are only logged and do not stop detection.
      Logger.info(e, strings[12])
    }

    val relativePath = map[strings[59]].toObject()[strings[17]].asString("")

    if (relativePath.isNotEmpty()) {
      // drop the first path element when it carries the same suffix as the install dir
      val resolvedPath = if (OS.isMac() && installDir.endsWith(strings[60])) {
        val path = Paths.get(relativePath)
        if (path.nameCount > 1 && path.first().name.endsWith(strings[60])) {
          path.subpath(1, path.nameCount).toString()
        }
        else {
          relativePath
        }
      }
      else {
        relativePath
      }

      // With a non-empty relative path, the installation is dropped unless that path names a
      // regular file under installDir; an empty path skips this check.
      val fileExists = File(installDir, resolvedPath).isFile
      if (!fileExists) {
        Logger.info(strings[70] + buildTxtContent + strings[16] + installDir + strings[51] + relativePath)
        return
      }
    }

    // The hint is used only if it exists; otherwise the default is
    // installDir/strings[22]/strings[63].
    val windowsUninstallPath = windowsUninstall?.let { File(it) }.takeIf { it?.exists() == true }
                               ?: ((File(installDir) / strings[22]) / strings[63])

    // A missing uninstaller only logs a warning; the item is still made, with a null uninstall
    // path.
    if (OS.isWindows() && !windowsUninstallPath.exists()) {
      Logger.warn(strings[57] + installDir)
    }

    val item = LocalFeedItem.detectedApplication(
      source = map.json(),
      installFolder = installDir,
      channel = locals.getChannel(File(installDir), intelliJFamilyCodeEntry[strings[26]].asString(), strings[32] + productInfo.buildNumber, detected = true),
      windowsUninstall = with(windowsUninstallPath) {
        if (exists()) {
          canonicalPath
        }
        else {
          null
        }
      }
    )
    Logger.info(strings[65] + item + strings[5] + installDir)
    // These items are added without the isValid check that addFeedItem applies.
    feedItemsScanResult.add(item)
  }

  protected fun addFeedItem(item: LocalFeedItem) {
    // Invalid items are logged and dropped.
    if (!item.isValid()) {
      Logger.error(strings[19] + item)
    } else {
      feedItemsScanResult.add(item)
    }
  }

  /**
   * Declared below its uses, but it is initialized during construction, before any method can run.
   */
  private val feedItemsScanResult = ArrayList<LocalFeedItem>()

  companion object {
    // Built once when the class loads and shared by all instances.
    private val strings: Array<String> = decodeStrings()

    // each packed segment holds length-prefixed entries; the first entry's length is given separately
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // The segments together fill 71 slots; more entries would overrun the array.
      val decoded = arrayOfNulls<String>(71)
      var count = 0
      // Each triple holds the packed text, the length of its first entry, and the seed for that
      // segment.
      for ((packed, firstLength, seed) in listOf(Triple("<_\u0006&hVw\u000FB\u000D'\u000C!L\u0003-ocf>^\u0000-s\u0001H\u0001H\u000C!L\u0003-ocf>^\u0000-s\u0004lD\u0007b\u0008aL\u00080~]5x\u0007=X\u0008.tAz\u0001H\u0001H\u0005#_\u000D'o\u000F-]\u0019.tVb8D\u0006,ILs)\u0017\u000FB\u001C.y\u0015m#YI0xTglY\u0001'=\\`#C\u0001H\u0005.X\u0000.y\u0001H\u000FlD\u001Abp\\p?D\u0007%=\\ml\u0007/B\u0004/|[g\u001E\u000FB\u001C.y\u0015m#YI0xTglY\u0001'=Sf)II'sAq5\u000D\u0017\u0005C\u001F#q\\glI\u000C6xVw)II+iPnv\u000D\u0007)I\u00006tZm\u0001H\u0003.D\u0007\u000BlD\u001AbiZllO\u0000%\u0019 B\u0006)t[d\u000D]\u0019\u0017sQf>d\u00071iTo i\u00000\u0001H\u000F-]\u0019.tVb8D\u0006,ILs)\u0007<L\u000A)|Rf\u0005#_\u000D'o\u0007:H\u001B1tZm\u0018\u000AB\u001C,y\u0015b\"\u000D\u00082mYj/L\u001D+r[#%CI\u000C\u0000B\u0006)t[dlK\u00060=\u0009(H\u001D'~Af(\u0000\u0001H\u0001H\u0001H", 11, 42), Triple("D\u0009\"T\u000C\"u\u0017{8U\u0004n@\u0015>\u001A\$@\u0011/+Pb!F\u0000abOhkY\u0008\"*[n3DSz=!\u0003N\u0010\"u\u0019a/UE>pK|%\u0001\u0015<~]z#UH'\u007F_`nK\u0016!\u007F\u0008m@\u0004<rQ9t\u0002l\u0001\u001B\u0010S\u000A*dZ{`B\u000A*tJ/)OE:y\\/&D\u0000*+\u0019\u00110S\u000A*dZ{mH\u000B(~\u0017e3N\u000B\u0001D\u0009\$D\u0011+rMf/O\u00063U\u0010*xV\u001C\u0010N\u0016=x[c%\u0001\u0004>aUf#@\u0011'~W/.@\u0008+b\u0003/\u0007)B\u000A DKc\u0003)E\u0000\u0002z\u0001\u0001D\u0002z\u0001\u0001D\u0001D\u0001D\u0012\u000ENE;\u007FPa3U\u0004\"}\\}`H\u000Bn\u001C\u0003N\u000B:tW{3\u000E7+bVz2B\u0000=>[z)M\u0001`eA{\u00070@\u0006%p^j\u0004n@\u0015>#\u000ENE(t\\k`D\u000B:c@/&N\u0017neQj`Q\u0017!uLl4\u0001\u0006!u\\/\u0002l\u0001\u000D5O\u000C bMn,MK+i\\\u0002z\u0001\u0009\u0004D\u0011+rMj\$\u0001\u0001D\u0001D\u000Al\u0001\u00006xJ{3\u001BE\u0004.@\u0008+\u0010\u0014I\u0000n}Xz.B\u000D+c\u0019`&\u0001", 1, 38))) {
        var length = firstLength
        var start = 0
        while (true) {
          decoded[count++] = decodeString(seed, toXorKeyChars(packed.substring(start, start + length)))
          start += length
          if (start >= packed.length) break
          // After each entry, the code of the next character gives the next entry's length. For
          // example, with a first length of 11, characters 0–10 form the first entry and character
          // 11 holds the next length.
          length = packed[start].code
          start++
        }
      }
      return decoded as Array<String>
    }

    private fun toXorKeyChars(value: String): CharArray {
      val chars = value.toCharArray()
      // An entry of one character gets an extra xor with 0x29 before the main step.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x29).toChar()
      return chars
    }

    private fun decodeString(seed: Int, chars: CharArray): String {
      val len = chars.size

      for (index in 0 until len) {
        val value: Char = chars[index]

        // The key part repeats every 7 characters.
        val keyPart = when (index % 7) {
          0 -> 102
          1 -> 7
          2 -> 67
          3 -> 104
          4 -> 55
          5 -> 31
          else -> 41
        }

        // Each character is xored with the seed combined with its key part; for seed 42 at index
        // 0, that is 42 xor 102 = 76.
        chars[index] = (value.code xor (seed xor keyPart)).toChar()
      }

      // Interning makes equal entries share one instance.
      return String(chars).intern()
    }
  }
}
