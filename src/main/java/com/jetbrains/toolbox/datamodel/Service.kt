/*
 * Contract for connectable services. Each exposes observable info and a list of its instances,
 * connects with a config and disconnects by instance id. Instances expose an id and a URL, and
 * ServiceConfig is a marker interface.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.coroutines.flow.StateFlow

interface Service<I : ServiceInstance> {
  val id: String
  val allowsMultipleInstances: Boolean
  val info: StateFlow<ServiceInfo>
  val fusId: String
  val serviceInstances: StateFlow<List<I>>
  val requiresLogin: Boolean

  fun update(serviceInfo: ServiceInfo): Boolean
  suspend fun connect(config: ServiceConfig)
  suspend fun disconnect(instanceId: String)
}

interface ServiceInstance {
  val id: String
  val instanceUrl: String
}

interface ServiceConfig
