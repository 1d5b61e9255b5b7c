/*
 * Turns a downloaded feed byte array into a ParsedApplicationFeedJSON. parse checks the signature,
 * unpacks the verified bytes, parses them as JSON and requires a top-level object before it hands
 * off to consumeFeedJson. consumeFeedJson runs five loaders, each in its own runCatching, so every
 * loader is tried even when an earlier one fails. Failures from the feeds, feed-item and patch
 * loaders are collected and reported together. A services failure is rethrown on its own, and a
 * properties failure falls back to an empty map. Literal keys and messages come from two string
 * tables that are built once, before any of this code runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.LinkUpdater
import java.util.Base64
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * Holds no mutable state of its own, so the only state shared between calls lives in the injected
 * collaborators.
 */
class ApplicationFeedJSONLoader(
  private val signatures: SignatureManager,
  private val capabilities: Capabilities,
  private val xzManager: XZManager,
  private val linkUpdater: LinkUpdater
) {
  fun parse(url: String, data: ByteArray): ParsedApplicationFeedJSON {
    val maxEncodeSize = 1024 * 1024
    // Only the first mebibyte goes into the error context. For a 3 MiB feed, 1048576 bytes are
    // encoded into 1398104 Base64 characters, while the full size 3145728 is still reported.
    val b64 = Base64.getEncoder().encodeToString(data.take(maxEncodeSize).toByteArray())
    val originData = "${strings[25]}${data.size}${strings[15]}$b64${strings[35]}"

    // errorResult is used where a value is expected, so it never returns normally; a failed check
    // ends parse with the origin context attached.
    val verifiedData = try {
      signatures.verify(data)
    } catch (t: Throwable) {
      errorResult(originData + strings[26] + t.message, t)
    }
    // Unpacking runs only on bytes that passed verification, never on the raw input.
    val validatedUnpackedData = xzManager.unpack(verifiedData)

    val json = try {
      jsonx.parseToJsonElement(String(validatedUnpackedData))
    } catch (t: Throwable) {
      Logger.debug(t, strings[7] + t.message)
      errorResult(strings[33] + t.message, t)
    }

    // A JSON array or primitive at the top level is rejected here, because every loader below
    // reads named keys from an object.
    val myJson = if (json is JsonObject) {
      json
    } else {
      Logger.debug(strings[5] + json)
      errorResult(strings[14])
    }

    return consumeFeedJson(url, myJson)
  }

  @Suppress("UNCHECKED_CAST")
  private fun consumeFeedJson(
    url: String,
    myJson: JsonObject
  ): ParsedApplicationFeedJSON {
    // When the guard returns non-null, the collecting loop below stops after its first result.
    val flag = ApplicationManagerImpl.loopGuard()
    val errors = mutableListOf<Throwable>()

    // Each runCatching captures its loader's exception, so all five loaders run before any error
    // is acted on.
    val feedsResult = runCatching { loadFeeds(myJson) }
    val feedItemsResult = runCatching { loadRemoteFeedItems(myJson, capabilities) }
    val serviceInfoResult = runCatching { loadServices(myJson) }
    val patchesResult = runCatching { loadRemotePatches(myJson, capabilities) }
    val propertiesResult = runCatching { loadProperties(myJson) }
    val propertiesMap = propertiesResult.getOrNull() ?: emptyMap()

    for (result in listOf(feedsResult, feedItemsResult, patchesResult)) {
      result.exceptionOrNull()?.let { throwable ->
        errors += throwable
      }
      if (flag != null) break
    }

    // Only errors from feeds, feed items and patches are aggregated; a services failure surfaces
    // separately through getOrThrow below.
    if (errors.isNotEmpty()) errorResult(errors)

    val feedItems = feedItemsResult.getOrThrow()
    val includedFeeds = feedsResult.getOrThrow()
    val services = serviceInfoResult.getOrThrow()
    val patches = patchesResult.getOrThrow()
    val feedGenerationTime = myJson[strings[34]].asString()
    val properties = FeedProperties(propertiesMap)

    val parsedFeed = ParsedApplicationFeedJSON(feedGenerationTime, includedFeeds, feedItems, services, patches, properties)

    Logger.debug("${strings[19]}$url${strings[1]}$feedGenerationTime${strings[31]}${includedFeeds.size}${strings[2]}${feedItems.size}${strings[27]}${services.size}${strings[9]}${patches.size}")

    return parsedFeed
  }

  private fun loadFeeds(myJson: JsonObject): List<FeedLocation> {
    val flag = ApplicationManagerImpl.loopGuard()
    val feeds = mutableListOf<FeedLocation>()
    // A missing key yields no included feeds. A present value that is not an array ends the whole
    // load through errorResult.
    val externalFeedsElement = myJson[strings[21]] ?: return emptyList()
    if (externalFeedsElement !is JsonArray) {
      errorResult(strings[20])
    }

    for (externalFeedElement in externalFeedsElement) {
      if (externalFeedElement !is JsonObject) {
        errorResult(strings[11])
      }
      // Entries whose URL is absent or empty are skipped rather than rejected.
      val feedUrl = externalFeedElement[strings[30]]?.asText()
      if (!feedUrl.isNullOrEmpty()) {
        val authElement = externalFeedElement[strings[24]]
        // An authenticator is decoded only when its key exists; a malformed value throws and fails
        // the feed loader.
        val authenticator = if (authElement != null) jsonx.decodeFromJsonElement(Authenticator.serializer(), authElement) else null
        val feedLocation = FeedLocation(url = feedUrl, authenticator = authenticator)
        val updatedFeedLocation = linkUpdater.updateIfNeeded(feedLocation)
        feeds.add(updatedFeedLocation)
      }
      if (flag != null) break
    }

    return feeds
  }

  private fun loadRemoteFeedItems(myJson: JsonObject, capabilities: Capabilities): List<RemoteFeedItem> {
    val flag = ApplicationManagerImpl.loopGuard()
    // An absent key means no items. A present key whose read value is null fails the as? cast
    // below and ends the load.
    val remoteAppsElement: JsonElement? = if (myJson.containsKey(strings[29])) {
      myJson[strings[32]]
    } else return emptyList()
    val items = mutableListOf<RemoteFeedItem>()
    val remoteAppsArray = remoteAppsElement as? JsonArray ?: errorResult(strings[13])

    for (itemElement in remoteAppsArray) {
      if (itemElement !is JsonObject) {
        errorResult(strings[6])
      } else {
        // A missing os object or os field becomes an empty string before the platform check.
        val targetOs = itemElement[strings[16]]?.get(strings[10])?.asText() ?: ""
        if (!acceptOS(targetOs)) continue

        // The filters run in a fixed order: platform first, then compatibility. Entries dropped by
        // either filter are never decoded, so their malformed fields cannot throw.
        val requirements = itemElement[strings[17]]?.get(strings[28])?.jsonObject ?: JsonObject((emptyMap()))
        val compatibilityIssues = capabilities.checkCompatibilityIssues(requirements)
        if (compatibilityIssues.isNotEmpty()) continue

        val feedItem = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), itemElement)
        val updatedItem = linkUpdater.updateIfNeeded(feedItem)

        // Validity is checked after the link update, so it judges the rewritten item. Invalid
        // items are logged, and when the guard flag is null they are dropped.
        if (!updatedItem.isValid()) {
          Logger.error(strings[18] + updatedItem)
          if (flag == null) {
            continue
          }
        }

        items += updatedItem
      }
      if (flag != null) break
    }

    return items
  }


  private fun loadServices(myJson: JsonObject): List<ServiceInfo> {
    // The whole element is decoded as one list; a single bad entry throws and fails only the
    // services result.
    val servicesElement: JsonElement = myJson[strings[0]] ?: return emptyList()
    val serializer = ListSerializer(ServiceInfo.serializer())
    return jsonx.decodeFromJsonElement(serializer, servicesElement)
  }

  @Suppress("UNCHECKED_CAST")
  private companion object {
    // Literals of this class are stored encoded and decoded once when the class is loaded
    private val strings: Array<String>

    /**
     * The text is split into chunks, each decoded and stored in order. For the first source,
     * offset goes from -1 to 0, chunk 0 is characters 0 to 7, and the character at index 8 gives
     * the next chunk's length. The pre-increment then skips that length character, so the next
     * chunk starts at 9.
     */
    init {
      val decoded = arrayOfNulls<String>(36)
      var count = 0
      var source = "\u001FjDwl7\u0016\u001F\u000BLhSo`&\u0012\u0018jR!\u000B@/Soq&\u001A\u0009|\u000C!\u0001d\u0001d\u001F8gS!c1\u0016\u0008/_r%:\u001C\u0018/W!O\u0007<\"/Yco1\u0010\u00185\u0016!-/Pd`0S\u0009aBs|t\u001A\u001F/Xnqt\u0012LEeNKt\u001C\u000EeSbq\u001C/nXoj S\u001CnDr`t\u0007\u0004j\u0016g`1\u0017LEeNKnS\u0001d\u000B@/F`q7\u001B\u0009|\u000C!\u0002\u0003|%-a\u0016hk7\u001F\u0019kSe%2\u0016\u0009k\u0016hvt\u001D\u0003{\u0016`%\u001E #A\u0016ng>\u0016\u000F{\u0001d!8gS!c1\u0016\u0008/Soq&\u001A\u0009|\u0016`w1S\u0002`B!d:S\u000D}D`|\u001D8gS!c1\u0016\u0008/_r%:\u001C\u0018/W!O\u0007<\"/Yco1\u0010\u0018\u000FLmOu`'_LmWr`bGL\u0007\u001CnUjd3\u0016\u0007\u001CnUjd3\u0016"
      var length = source.length
      var chunkLength = 8
      var key = 86
      var secondPart = false
      var offset = -1
      while (true) {
        offset++
        decoded[count++] = decode(key, toChars(source.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = source[offset].code
        } else if (!secondPart) {
          secondPart = true
          // After the first source is used up, the loop switches once to a second source that has
          // its own key and first chunk length. The next exhaustion breaks the loop.
          source = "\u0006BcCJ\u001E4oJpGBW5!Xg[\u0006\u001B5)X5MS\u0003jo\u0005\u0009IpF\u0006#\u001BDp\u0002O\u00193#YqGBW6*IqQ\u0006\u0016\"*\u000C{MRW1!\u000CtPT\u0016)\u0005)IpFU\u0001G\u0001G\u000D.YaJC\u0019\$&OtVI\u0005\u0011\u0009IpF\u0006\u0013?,YxGH\u0003p J5\u0002u\u000C\u000Cc\u000CfGT\u00019,If\u0018\u0006\u000C=IdWO\u00055\"I{VU\u0007*BaPO\u0012#\u0003:^y\u0012c\u000C|LE\u001B%+Iq\u0002@\u00125+_/\u0002\u0007*BaPO\u0012#\u0016\u001BDp\u0002@\u00125+\u000C|Q\u0006\u0019?;\u000C_qi9jo\u0009(I{GT\u0016\$*H\u0001C"
          length = source.length
          chunkLength = 29
          key = 117
          offset = -1
        } else {
          break
        }
      }
      strings = decoded as Array<String>
    }

    /**
     * Single-character chunks get an extra XOR with 0x25 before the keyed pass in decode.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x25).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by index modulo 7; index 9, for example,
     * uses the mask for 2. intern() makes repeated values share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 58
          1 -> 89
          2 -> 96
          3 -> 87
          4 -> 83
          5 -> 2
          else -> 37
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

// Decoded string constants used by this file
private val stringTable: Array<String> = run {
  // Fills ten entries from two sources. The first source uses key 57 and starts with a chunk
  // length of 1, and each following length is read from the character after a chunk. The i3 state
  // selects the second source, which uses key 103 and starts with a length of 12.
  val ss = Array(10) { "" }
  var i = 0
  var s = "\u001E\u0007\u0002\u0015 *jd\u000B\u0001\u001E\u0005\u001E\u001D:<z\u0005\u0004\u00158<g"
  var length = s.length
  var c = 1.toChar()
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
          // Reached only when the first source runs out. Falling through to the lines below
          // switches i3 to 0, so every later chunk uses key 103 until the end breaks the outer
          // loop.
          s = "^O{b5-CAOdc/\u000A\\Xeg9-REOy\u0007[Cds3(U\u0004BKgr\u0003AKi"
          length = s.length
          c = 12.toChar()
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

/**
 * Entries that miss a name or value, or have a blank one, are dropped. When names repeat, toMap
 * keeps the last value, so entries a=1 and a=2 give a=2.
 */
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

/**
 * On Windows, Linux or macOS the value must equal that platform's table entry. On any other OS
 * every value is accepted.
 */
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
  // Patches are filtered by compatibility before decoding, then by platform and validity. Rejected
  // patches are dropped without logging, and a decode error fails the patch result.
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
