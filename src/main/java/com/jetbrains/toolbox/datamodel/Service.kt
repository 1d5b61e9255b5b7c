package com.jetbrains.toolbox.datamodel

import kotlinx.coroutines.flow.StateFlow

/** A service of the feed that the user connects to, with its connected instances. */
interface Service<I : ServiceInstance> {
  /** The id the statistics know the service under. */
  val fusId: String

  val serviceInstances: StateFlow<List<I>>
}

/** One connection to a service. */
interface ServiceInstance
