/*
 * Reads the system clock as epoch seconds or as a local date-time.
 */
package com.jetbrains.toolbox.accounts

import java.time.Instant
import java.time.LocalDateTime

class TimeProvider {

    fun nowInSeconds() = Instant.now().epochSecond

    fun dateTimeNow(): LocalDateTime = LocalDateTime.now()
}
