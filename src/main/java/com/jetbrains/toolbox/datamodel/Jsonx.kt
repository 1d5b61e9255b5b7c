/*
 * Shared JSON configurations and helpers. jsonx decodes leniently and ignores unknown keys;
 * jsonxStorage does the same but also writes default values. The extension functions read typed
 * values out of loosely shaped JSON and return a default instead of throwing on missing or
 * mismatched elements; the put overloads write primitives and objects into mutable maps.
 * InstantSerializer stores timestamps as ISO-8601 text.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.time.Instant
import java.time.format.DateTimeFormatter

val jsonx: Json = Json {
  ignoreUnknownKeys = true
  isLenient = true
}

val jsonxStorage: Json = Json {
  // Writing defaults keeps stored output complete even when a field holds its default value.
  encodeDefaults = true
  ignoreUnknownKeys = true
  isLenient = true
}

fun Map<String, JsonElement>.json(): JsonObject = JsonObject(this)

/**
 * Anything other than an object, null included, becomes an empty object.
 */
fun JsonElement?.toObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

/**
 * A non-object receiver and a missing key both give null.
 */
operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/**
 * JsonNull, arrays and objects give null; a number primitive 5 gives its content "5".
 */
fun JsonElement?.asText(): String? = (this as? JsonPrimitive)?.contentOrNull

fun JsonElement?.asText(default: String): String = asText() ?: default

fun JsonElement?.asString(default: String = ""): String = asText() ?: default

/**
 * Parses the primitive's content, so both 5 and "5" give 5, while "x" or 5.5 give the default.
 */
fun JsonElement?.toInt(default: Int = 0): Int = (this as? JsonPrimitive)?.intOrNull ?: default

/**
 * Only a primitive whose content reads as a boolean counts; anything else gives the default.
 */
fun JsonElement?.toBool(default: Boolean = false): Boolean = (this as? JsonPrimitive)?.booleanOrNull ?: default

fun MutableMap<String, JsonElement>.put(key: String, value: String?) {
  // A null value is stored as JsonNull rather than skipped.
  put(key, JsonPrimitive(value))
}

fun MutableMap<String, JsonElement>.put(key: String, value: Boolean) {
  put(key, JsonPrimitive(value))
}

fun MutableMap<String, JsonElement>.put(key: String, value: Map<String, JsonElement>) {
  put(key, JsonObject(value))
}

fun String.toJsonNode(): JsonElement = JsonPrimitive(this)

/**
 * The bytes are decoded as UTF-8. A top level that is an array or primitive throws
 * IllegalArgumentException naming sourceName; malformed text fails inside the parser.
 */
fun parseJsonObject(bytes: ByteArray, sourceName: String): JsonObject =
  jsonx.parseToJsonElement(bytes.decodeToString()) as? JsonObject
    ?: throw IllegalArgumentException("No JSON object in $sourceName")

fun Instant.toISOString(): String = DateTimeFormatter.ISO_INSTANT.format(this)

object InstantSerializer : KSerializer<Instant> {
  override val descriptor = PrimitiveSerialDescriptor("java.time.Instant", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toISOString())
  // Instant.parse expects the same ISO instant form that serialize writes with ISO_INSTANT.
  override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
