package com.jetbrains.toolbox

/** Why an entered server address was refused. */
enum class UrlError { INVALID_URL, INVALID_INSTANCE, UNAVAILABLE_SERVER }

class InvalidUrlException(val error: UrlError) : Exception("The address is refused: $error")
