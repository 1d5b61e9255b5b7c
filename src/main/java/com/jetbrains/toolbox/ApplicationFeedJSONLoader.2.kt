package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// Decoded string constants used by this file
private val stringTable: Array<String> = run {
  val ss = Array(10) { "" }
  var i = 0
  var s = ""
  var length = "".length
  var c = 12.toChar()
  var i1 = -1
  l1@ while (true) {
    var i2 = 57
    i1++
    var s1 = s.substring(i1, i1 + c.code)
    var i3 = -1
    while (true) {
      val i4 = i3
      val s2 = decodeString(i2, toXorChars(s1))
      when (i3) {
        0 -> {
          ss[i++] = s2
          i1 += c.code
          if (i1 < length) {
            c = s[i1]
          }
          else break@l1
        }

        else -> {
          ss[i++] = s2
          i1 += c.code
          if (i1 < length) {
            c = s[i1]
            continue@l1
          }
          s = ""
          length = "".length
          c = 3.toChar()
          i1 = -1
        }
      }
      i2 = 103
      i1++
      s1 = s.substring(i1, i1 + c.code)
      i3 = 0
    }
  }
  ss
}

private fun toXorChars(s: String): CharArray {
  val cs = s.toCharArray()
  if (cs.size < 2) {
    cs[0] = (cs[0].code xor 0x41).toChar()
  }
  return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
  for (index in cs.indices) {
    val mask = when (index % 7) {
      0 -> 75
      1 -> 77
      2 -> 109
      3 -> 112
      4 -> 59
      5 -> 56
      else -> 65
    }
    cs[index] = (cs[index].code xor (key xor mask)).toChar()
  }
  return String(cs).intern()
}

fun loadProperties(myJson: JsonObject): Map<String, String> {
  val array = myJson[stringTable[6]] as? JsonArray ?: return emptyMap()
  return array.flatMap {
    val name = it[stringTable[8]]?.asText()
    val value = it[stringTable[4]]?.asText()
    if (name == null || value == null) {
      return@flatMap emptyList()
    } else if (name.isBlank() || value.isBlank()) {
      return@flatMap emptyList()
    }

    return@flatMap listOf(Pair(name, value))
  }.toMap()
}

private fun acceptOS(os: String): Boolean {
  if (OS.isWindows() && os != stringTable[7]) return false
  if (OS.isLinux() && os != stringTable[3]) return false
  if (OS.isMac() && os != stringTable[9]) return false

  return true
}

private fun acceptOS(os: RemoteOs): Boolean {
  if (OS.isWindows() && os != RemoteOs.Windows) return false
  if (OS.isLinux() && os != RemoteOs.Linux) return false
  if (OS.isMac() && os != RemoteOs.MacOs) return false

  return true
}

fun loadRemotePatches(myJson: JsonObject,
                      capabilities: Capabilities): List<RemotePatchItem> {
  val array = myJson[stringTable[1]] as? JsonArray ?: return emptyList()
  return array.mapNotNull {
    val compatibility = it[stringTable[5]]?.jsonObject ?: JsonObject(emptyMap())
    if (!capabilities.checkCompatibilityIssues(compatibility).isEmpty()) {
      return@mapNotNull null
    }

    val item = jsonx.decodeFromJsonElement(RemotePatchItem.serializer(), it)

    if (!acceptOS(item.os) || !item.isValid()) {
      return@mapNotNull null
    }

    item
  }
}
