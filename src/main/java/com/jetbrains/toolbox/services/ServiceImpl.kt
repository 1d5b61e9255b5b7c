package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Base class for all services.
 *
 * @property id the ID of the service
 * @property allowsMultipleInstances whether the service allows multiple instances
 * @property info the state flow containing the service information
 */
abstract class ServiceImpl<I : ServiceInstance>(
    final override val id: String,
    override val allowsMultipleInstances: Boolean,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
) : Service<I>, CoroutineScope {
    private val _info = MutableStateFlow(ServiceInfo(id))
    override val info: StateFlow<ServiceInfo> = _info.asStateFlow()
    override val fusId = id

    override fun update(serviceInfo: ServiceInfo): Boolean {
        val shouldIncorporate = id == serviceInfo.id
        if (shouldIncorporate) {
            _info.value = serviceInfo
        }
        return shouldIncorporate

    }

    override fun toString(): String {
        return _info.value.toString()
    }

    companion object {
        // Shared marker array consulted by other classes at runtime
        @JvmStatic
        var flowGuard: IntArray? = null

        init {
            flowGuard = IntArray(3)
        }
    }

}
