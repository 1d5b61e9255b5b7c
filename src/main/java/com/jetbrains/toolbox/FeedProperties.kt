/*
 * Holds immutable string key-value properties that merge with plus, where keys from the right-hand
 * operand win, and compare equal by map contents.
 */
package com.jetbrains.toolbox

class FeedProperties(private val map: Map<String, String> = emptyMap()) {

    fun get(key: String): String? = map[key]

    operator fun plus(other: FeedProperties) = FeedProperties(map + other.map)

    override fun hashCode() = map.hashCode()

    override fun equals(other: Any?) = when {
        this === other -> true
        other !is FeedProperties -> false
        else -> map == other.map
    }
}
