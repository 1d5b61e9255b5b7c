/*
 * Builds a pool of daemon threads named by the prefix plus a counter starting at 0.
 */
package com.jetbrains.toolbox.util

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

fun namedThreadPool(prefix: String, maximumPoolSize: Int, threadPriority: Int = Thread.NORM_PRIORITY): ThreadPoolExecutor {
  // No core threads and a SynchronousQueue mean each task needs an idle or new thread; idle
  // threads exit after 30 seconds, and tasks beyond the maximum are rejected.
  return ThreadPoolExecutor(0, maximumPoolSize, 30L, TimeUnit.SECONDS,
        SynchronousQueue<Runnable>(),
        object : ThreadFactory {
          val count = AtomicInteger()
          override fun newThread(r: Runnable): Thread {
            return Thread(r, "$prefix ${count.getAndIncrement()}").apply {
              isDaemon = true
              priority = threadPriority
            }
          }
        })
}
