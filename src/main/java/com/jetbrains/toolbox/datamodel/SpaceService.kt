/*
 * Specializes Service for Space. An instance reads its id and URL from the wrapped account on each
 * access, and its constructor is internal to the module.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.services.SpaceServiceImpl

interface SpaceService : Service<SpaceServiceInstance>

class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig

class SpaceServiceInstance internal constructor(val account: SpaceAccount, internal val service: SpaceServiceImpl) : ServiceInstance {
  override val id: String get() = account.id
  override val instanceUrl: String get() = account.instanceUrl
  override fun toString() = "$id ($instanceUrl)"
}
