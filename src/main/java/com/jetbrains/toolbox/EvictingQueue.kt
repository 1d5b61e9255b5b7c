/*
 * Keeps up to capacity values in insertion order and drops the oldest once full; push runs under
 * the lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EvictingQueue<T>(private val capacity: Int = 50) {
  val elements = mutableListOf<T>()
  private val lock = ReentrantLock()

  fun push(value: T) = lock.withLock {
    if (elements.size < capacity) {
      elements.add(value)
    } else {
      // When full, removing index 0 before the append keeps the size at capacity.
      elements.removeAt(0)
      elements.add(value)
    }
  }
}
