package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.services.DataloreServiceImpl

/** A connection to Datalore; its page is opened through [osIntegrationManager] when one is given. */
class DataloreServiceConfig(val osIntegrationManager: OSIntegrationManager? = null) : ServiceConfig

/** The one Datalore connection, at the address the feed gives for the service. */
class DataloreServiceInstance(val service: DataloreServiceImpl) : ServiceInstance {
  override val id: String get() = service.id
  override val instanceUrl: String get() = service.info.value.url
  override fun toString() = "$id ($instanceUrl)"
}
