/*
 * Producers call a Signal like a function, and consumers collect its values through the read-only
 * Slot.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class Signal<T> {
    /**
     * Up to 16 values wait for slow collectors before emit suspends.
     */
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = 16)

    val slot: Slot<T> = Slot(flow.asSharedFlow())

    suspend operator fun invoke(value: T) = flow.emit(value)
}

suspend operator fun Signal<Unit>.invoke() = invoke(Unit)

class Slot<T>(val events: SharedFlow<T>)
