/*
 * Config and instance wrappers for a Datalore service. The instance reads its id and URL from the
 * wrapped service each time they are accessed.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.services.DataloreServiceImpl

class DataloreServiceConfig(val osIntegrationManager: OSIntegrationManager? = null) : ServiceConfig

class DataloreServiceInstance(val service: DataloreServiceImpl) : ServiceInstance {
  override val id: String get() = service.id
  /**
   * Reads the current value of the service's info flow, so the URL follows later updates.
   */
  override val instanceUrl: String get() = service.info.value.url
  override fun toString() = "$id ($instanceUrl)"
}
