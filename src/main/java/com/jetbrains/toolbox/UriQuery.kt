/*
 * Decodes a raw query into a map; a name without = gets an empty value, and a repeated name keeps
 * its last value.
 */
package com.jetbrains.toolbox

import java.net.URI
import java.net.URLDecoder

fun parseQuery(uri: URI): Map<String, String> =
    uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val name = it.substringBefore('=')
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(it.substring(name.length).removePrefix("="), Charsets.UTF_8)
    }
