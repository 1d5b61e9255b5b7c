/*
 * Models one tool build from a remote feed and keeps the raw JSON object it was decoded from. The
 * custom serializer wraps the generated one. On JSON decoding it captures the whole object as
 * source; on JSON encoding it writes source overlaid with the fields encoded now, so keys the
 * class does not model survive a round trip. Non-JSON formats use the generated serializer
 * unchanged. The companion comparators order items by build version, by name and by quality.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.KeepGeneratedSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.time.Instant

/** The entry's JSON is kept as it came ([toJson]), since some of its keys are read by name elsewhere. */
@OptIn(ExperimentalSerializationApi::class)
@KeepGeneratedSerializer
@Serializable(with = RemoteFeedItemSerializer::class)
data class RemoteFeedItem(
  val applicationType: String,
  val `package`: ApplicationPackage,
  val build: String = "",
  val version: String = "",
  val name: String = "",
  val displayVersion: String = "",
  val branchName: String = "",
  val iconUrl: String = "",
  val stableSourceId: String = "",
  val trackId: String = "",
  val quality: ApplicationQuality = ApplicationQuality.default,
  val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion(),
  @Serializable(with = InstantSerializer::class)
  val expirationDate: Instant? = null,
  val whatsNew: String? = null,
  val uninstall: UninstallInfo? = null,
  val resharper: JsonObject? = null,
  val intelliJPlatform: IntelliJPlatform? = null,
  val supersededTypes: List<String> = emptyList(),
  val orderValue: Int = 0,
  val isOnline: Boolean = false,
) {
  @Transient
  internal var source: JsonObject? = null

  val checksums: List<RemoteChecksum> get() = `package`.checksums

  /**
   * A blank name falls back to the application type.
   */
  val presentableFullName: String get() = name.ifBlank { applicationType }

  /**
   * For example, name "Tool" with a blank displayVersion and version "1.2" gives "Tool 1.2".
   */
  val presentableFullNameAndVersion: String get() = "$presentableFullName ${displayVersion.ifBlank { version }}"

  val presentableFullNameAndVersionAndBuild: String get() = "$presentableFullNameAndVersion ($build)"

  /**
   * All four must be non-blank; the other fields may stay at their defaults.
   */
  fun isValid(): Boolean =
    applicationType.isNotBlank() && build.isNotBlank() && version.isNotBlank() && `package`.url.isNotBlank()

  fun qualityOrder(): Int = quality.order

  fun versionOrder(): Int = majorVersion.order

  fun toJson(): JsonObject {
    // Uses generatedSerializer because RemoteFeedItemSerializer would call toJson again and
    // recurse.
    val current = jsonx.encodeToJsonElement(generatedSerializer(), this).jsonObject
    // Current fields replace source keys of the same name, and keys found only in source are kept.
    return JsonObject((source ?: emptyMap()) + current)
  }

  @Serializable
  data class IntelliJPlatform(
    val shellScriptName: String? = null,
    val directoryPatterns: List<String> = emptyList(),
    val defaultConfigDirectories: DefaultConfigDirectories? = null,
  )

  @Serializable
  data class DefaultConfigDirectories(val system: String, val config: String, val logs: String, val plugins: String)

  companion object {
    /**
     * Newest build first, because b is compared to a; e.g. "223.1" sorts before "222.9". Nulls
     * sort last.
     */
    val compareByVersion: Comparator<RemoteFeedItem?> = Comparator { a, b ->
      when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        else -> Version(b.build).compareTo(Version(a.build))
      }
    }

    val compareByNameAndVersion: Comparator<RemoteFeedItem> =
      compareBy<RemoteFeedItem, String>(String.CASE_INSENSITIVE_ORDER) { it.presentableFullName }.then(compareByVersion)

    val compareByQualityAndVersion: Comparator<RemoteFeedItem> =
      compareByDescending<RemoteFeedItem> { it.qualityOrder() }.then { a, b -> Version(a.build).compareTo(Version(b.build)) }
  }
}

@OptIn(ExperimentalSerializationApi::class)
object RemoteFeedItemSerializer : KSerializer<RemoteFeedItem> {
  /**
   * The serializer generated by the plugin, kept available by KeepGeneratedSerializer.
   */
  private val generated = RemoteFeedItem.generatedSerializer()
  override val descriptor = generated.descriptor

  override fun deserialize(decoder: Decoder): RemoteFeedItem {
    // Decoders that are not JSON decoders get no source capture.
    if (decoder !is JsonDecoder) return generated.deserialize(decoder)
    val element = decoder.decodeJsonElement().jsonObject
    // Decodes with the decoder's own Json configuration, then attaches the full object as source.
    return decoder.json.decodeFromJsonElement(generated, element).also { it.source = element }
  }

  override fun serialize(encoder: Encoder, value: RemoteFeedItem) {
    // For JSON, writes toJson so that preserved source keys are emitted.
    if (encoder is JsonEncoder) encoder.encodeJsonElement(value.toJson()) else generated.serialize(encoder, value)
  }
}
