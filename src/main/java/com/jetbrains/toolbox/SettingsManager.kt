/*
 * Declares a coroutine scope that exposes mutable settings state, the proxy password, a signal for
 * proxy credential requests and slots for observing events.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

interface SettingsManager : CoroutineScope {
    val isFirstRun: Boolean
    val settings: MutableStateFlow<SelfSettings>
    val proxyCredentialsRequired: Signal<String>
    var proxyPassword: String
    val onProxyCredentialsRequired: Slot<String>
    val onModalActionProgress: Slot<String>
    val onModalActionFinished: Slot<Unit>
}
