package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import kotlinx.coroutines.flow.MutableStateFlow

/** The program's own state, kept apart from the settings; every change is saved. */
interface StorageManager {
    val storage: MutableStateFlow<Storage>
}
