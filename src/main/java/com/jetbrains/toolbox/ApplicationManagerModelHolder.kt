package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ApplicationManagerModelHolder {
    private val myModel = MutableStateFlow(ApplicationManagerModel(emptyList(), emptyList()))

    val model: StateFlow<ApplicationManagerModel> = myModel.asStateFlow()

    fun update(model: ApplicationManagerModel) {
        myModel.value = model
    }
}
