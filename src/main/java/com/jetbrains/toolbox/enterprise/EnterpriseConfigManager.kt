package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The enterprise (TBE) setup of this machine. [solidConfig] holds the machine config, or null when the machine is not
 * enterprise-managed.
 */
class EnterpriseConfigManager(
    machineConfig: TbeMachineConfig? = null,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default
) : CoroutineScope {
    private val config = MutableStateFlow(machineConfig)

    val solidConfig: StateFlow<TbeMachineConfig?> = config.asStateFlow()
}
