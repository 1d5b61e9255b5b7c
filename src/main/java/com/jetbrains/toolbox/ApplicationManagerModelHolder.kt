package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class ApplicationManagerModelHolder {
    private val myModel = MutableStateFlow(ApplicationManagerModel(emptyList(), emptyList()))

    val model: StateFlow<ApplicationManagerModel> = myModel.asStateFlow()

    /** Held while the model is built and while a channel's directory is removed, so no build reads a channel that goes. */
    val building = Mutex()

    /**
     * Replaces the whole model. StateFlow does not emit a value equal to the current one.
     */
    fun update(model: ApplicationManagerModel) {
        myModel.value = model
    }
}
