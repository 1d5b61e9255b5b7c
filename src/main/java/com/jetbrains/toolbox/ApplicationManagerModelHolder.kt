package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The latest model of the tools, rebuilt whenever the feed, the tools on this machine or their settings change. */
class ApplicationManagerModelHolder {
    private val myModel = MutableStateFlow(ApplicationManagerModel(emptyList(), emptyList()))

    val model: StateFlow<ApplicationManagerModel> = myModel.asStateFlow()

    fun update(model: ApplicationManagerModel) {
        myModel.value = model
    }
}
