/*
 * Gives holders the stored state as a mutable, observable flow.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import kotlinx.coroutines.flow.MutableStateFlow

interface StorageManager {
    val storage: MutableStateFlow<Storage>
}
