/*
 * Wraps event properties as a map of JSON elements built at construction. Instances combine with
 * plus, where keys from the right operand replace equal keys from the left.
 */
package com.jetbrains.toolbox.analytics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

class EventData(val data: Map<String, JsonElement>) {
  /**
   * Numbers and booleans stay typed JSON primitives and null becomes JsonNull; anything else is
   * stored as its toString text.
   */
  constructor(vararg pairs: Pair<String, Any?>) : this(pairs.associate { (key, value) -> key to value.toJsonElement() })

  operator fun plus(other: EventData): EventData = EventData(data + other.data)

  companion object {
    val empty: EventData = EventData(emptyMap())

    fun Tool(applicationType: String): EventData = EventData("tool" to applicationType)

    fun From(build: String): EventData = EventData("from" to build)

    fun To(build: String): EventData = EventData("to" to build)

    private fun Any?.toJsonElement(): JsonElement = when (this) {
      null -> JsonNull
      is Number -> JsonPrimitive(this)
      is Boolean -> JsonPrimitive(this)
      else -> JsonPrimitive(toString())
    }
  }
}
