/*
 * Holds the observable state of one running task: callers change its message, step counts, error
 * and closed flag, and observers read ProgressData snapshots through a StateFlow. Each change
 * copies the current snapshot inside update, so concurrent changes from different coroutines do
 * not overwrite each other's fields. Closing only marks the snapshot. ApplicationPendingActions
 * and DownloadManagerImpl read that flag to treat the progress as finished and let another action
 * or download take its place.
 */
package com.jetbrains.toolbox

import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class ProgressData(
    val taskName: String,
    val message: String = "",
    val currentStep: Long = 0,
    val totalSteps: Long = 0,
    val progressType: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    val cancelable: Boolean = true,
    val error: String? = null,
    val closed: Boolean = false,
)

class ActionProgress(val id: String, taskName: String, type: ProgressType, cancelable: Boolean) : Closeable {
    enum class ProgressType { NORMAL, INDETERMINATE, INFERIOR, HIDDEN }

    private val _data = MutableStateFlow(ProgressData(taskName, progressType = type, cancelable = cancelable))
    val data: StateFlow<ProgressData> = _data.asStateFlow()

    /**
     * Cancelable is reset to true on every message update unless false is passed each time, so a
     * task that must stay non-cancelable has to repeat it.
     */
    fun update(message: String, cancelable: Boolean = true) =
        _data.update { it.copy(message = message, cancelable = cancelable) }

    fun update(currentStep: Long, totalSteps: Long) =
        _data.update { it.copy(currentStep = currentStep, totalSteps = totalSteps) }

    fun error(message: String) = _data.update { it.copy(error = message) }

    override fun close() = _data.update { it.copy(closed = true) }
}
