/*
 * Extension functions on SelfSettings resolve the application install directory and the shell-link
 * folder, expanding a leading ~ to the user's home. The default install location is stored as
 * null. KEYCHAIN_PROXY_KEY is read from a string table decoded when the file initialises.
 */
@file:JvmName("SettingsManagerKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

// Decodes the packed string table: two blobs of length-prefixed chunks with their own keys.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
  // The chunks of both blobs together must fill exactly these six slots.
  val decoded = arrayOfNulls<String>(6)
  var count = 0
  var blob = "P\u0001P\u000EL|\u001DJ^\u001F\u000F]}\u0001EH@\u001B"
  var length = blob.length
  var chunkLength = 1
  var position = -1
  var key = 62
  var lastBlob = false
  while (true) {
    position++
    decoded[count++] = decode(key, unmask(blob.substring(position, position + chunkLength)))
    position += chunkLength
    if (position < length) {
      chunkLength = blob[position].code
      continue
    }
    if (lastBlob) {
      break
    }
    // Every chunk of this second blob is one char long, so each passes through unmask's extra XOR.
    blob = "=\u0001=\u0001="
    length = blob.length
    chunkLength = 1
    position = -1
    key = 83
    lastBlob = true
  }
  decoded as Array<String>
}

@JvmField
val KEYCHAIN_PROXY_KEY: String = strings[2]

fun SelfSettings.setApplicationInstallDirectory(directory: String): SelfSettings {
  // Passing the default location stores null, so getApplicationInstallDirectory falls back to
  // whatever the default currently is rather than a fixed path.
  return copy(install_location = if (directory == StandardPaths.appLocalDataLocation) {
    null
  }
  else {
    directory
  }
  )
}

fun SelfSettings.getShellLinksFolder(): String? {
  val shellLocationPath = shellScripts.location
  // A null or empty location means no shell-link folder is set.
  return if (shellLocationPath.isNullOrEmpty()) {
    null
  }
  else if (shellLocationPath.startsWith("~")) {
    val home = StandardPaths.home.absolutePath
    // Only the ~ is dropped, so "~/bin" becomes home + "/bin".
    val end = shellLocationPath.substring(1)
    home + end
  }
  else {
    shellLocationPath
  }
}

fun SelfSettings.getApplicationInstallDirectory(): String {
  val presetPath = install_location
  // A null or empty stored value resolves to the default location.
  return if (presetPath.isNullOrEmpty()) {
    StandardPaths.appLocalDataLocation
  }
  else if (presetPath.startsWith("~")) {
    val home = StandardPaths.home.absolutePath
    val end = presetPath.substring(1)
    home + end
  }
  else {
    presetPath
  }
}

private fun unmask(value: String): CharArray {
  val chars = value.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x41).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val salt = when (index % 7) {
      0 -> 2
      1 -> 48
      2 -> 76
      3 -> 12
      4 -> 25
      5 -> 12
      else -> 65
    }
    chars[index] = (chars[index].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
