/*
 * Holds an optional enterprise machine configuration in a state flow and exposes it read-only. It
 * is also a coroutine scope backed by a supervisor job on the default dispatcher, so one failed
 * child does not cancel the others.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EnterpriseConfigManager(
    machineConfig: TbeMachineConfig? = null,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default
) : CoroutineScope {
    private val config = MutableStateFlow(machineConfig)

    val solidConfig: StateFlow<TbeMachineConfig?> = config.asStateFlow()
}
