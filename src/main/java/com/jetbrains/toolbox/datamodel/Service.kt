package com.jetbrains.toolbox.datamodel

import kotlinx.coroutines.flow.StateFlow

/** A service of the feed that the user connects to, with its connected instances. */
interface Service<I : ServiceInstance> {
  val id: String
  val allowsMultipleInstances: Boolean
  /** What the feed says of the service; only its id until the feed names it. */
  val info: StateFlow<ServiceInfo>
  /** The id the statistics know the service under. */
  val fusId: String
  val serviceInstances: StateFlow<List<I>>
  val requiresLogin: Boolean

  /** Takes [serviceInfo] when it is this service's; says whether it was. */
  fun update(serviceInfo: ServiceInfo): Boolean
  suspend fun connect(config: ServiceConfig)
  suspend fun disconnect(instanceId: String)
}

/** One connection to a service. */
interface ServiceInstance {
  /** The id a disconnect names. */
  val id: String
  val instanceUrl: String
}

/** What a connection to a service is made from. */
interface ServiceConfig
