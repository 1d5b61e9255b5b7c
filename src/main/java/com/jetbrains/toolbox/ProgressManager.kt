/*
 * Creates progress objects with unique ids and broadcasts each new one through a shared flow for
 * collectors to pick up. Ids come from an atomic counter, so concurrent callers get distinct
 * values starting at 1. withProgress wraps an action between creating and closing a progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ActionProgress.ProgressType
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ProgressManager {
    private val myIdGenerator = AtomicInteger()
    private val _progresses =
        MutableSharedFlow<ActionProgress>()

    val progresses: SharedFlow<ActionProgress> = _progresses.asSharedFlow()
    suspend fun createProgress(
        taskName: String,
        type: ProgressType = ProgressType.NORMAL,
        cancelable: Boolean = true
    ): ActionProgress {
        val progress = ActionProgress(
            myIdGenerator.incrementAndGet().toString(),
            taskName,
            type,
            cancelable
        )
        // The flow is built with no replay or buffer, so this suspends until active collectors
        // take the value. If nobody is collecting, the value is lost.
        _progresses.emit(progress)
        return progress
    }

    suspend inline fun <R> withProgress(
        taskName: String,
        type: ProgressType = ProgressType.NORMAL,
        cancelable: Boolean = true,
        action: (ActionProgress) -> R
    ): R =
        createProgress(taskName, type, cancelable).use {
            // use closes the progress whether the action returns or throws.
            action(it)
        }
}
