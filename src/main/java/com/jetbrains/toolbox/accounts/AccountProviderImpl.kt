package com.jetbrains.toolbox.accounts

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun Map<String, String>.toJsonObject(): JsonObject =
    JsonObject(map { (key, value) -> key to JsonPrimitive(value) }.toMap())
