/*
 * Falls back to a default when a string is null or empty.
 */
package compose.components

fun String?.ifNullOrEmpty(default: String): String = if (isNullOrEmpty()) default else this
