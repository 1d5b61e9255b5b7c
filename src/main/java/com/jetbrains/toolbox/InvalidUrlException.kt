package com.jetbrains.toolbox

/**
 * Names the three reasons an address can be refused, and wraps one of them in an exception whose
 * message includes it.
 */
enum class UrlError { INVALID_URL, INVALID_INSTANCE, UNAVAILABLE_SERVER }

class InvalidUrlException(val error: UrlError) : Exception("The address is refused: $error")
