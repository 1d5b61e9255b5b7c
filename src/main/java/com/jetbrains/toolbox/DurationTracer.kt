package com.jetbrains.toolbox

import kotlin.time.TimeSource

/** Each read starts a timer; calling what it gives returns the time since then. */
val durationTracer: () -> Any
  get() {
    val start = TimeSource.Monotonic.markNow()
    // Returns a kotlin.time.Duration, typed here as Any.
    return { start.elapsedNow() }
  }
