/*
 * Routes the feed's service infos and the connect and disconnect calls to the matching service.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import org.tinylog.kotlin.Logger

class ServiceManager(val services: List<Service<*>>) {
  fun update(serviceInfos: List<ServiceInfo>) = serviceInfos.forEach { info ->
    if (services.none { it.update(info) }) Logger.info("No service for the feed's service ${info.id}")
  }

  suspend fun connect(serviceId: String, config: ServiceConfig) = service(serviceId).connect(config)

  suspend fun disconnect(serviceId: String, instanceId: String) = service(serviceId).disconnect(instanceId)

  /**
   * An unknown id throws IllegalArgumentException.
   */
  private fun service(id: String) = services.find { it.id == id } ?: throw IllegalArgumentException("No service $id")
}
