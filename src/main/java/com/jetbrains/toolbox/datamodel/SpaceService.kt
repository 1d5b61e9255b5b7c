package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.services.SpaceServiceImpl

interface SpaceService : Service<SpaceServiceInstance>

/** A connection to the Space instance at [instanceUrl], the address as the user gave it (the verifier checks it). */
class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig

/** A signed-in Space account; its id is the account's. */
class SpaceServiceInstance internal constructor(val account: SpaceAccount, internal val service: SpaceServiceImpl) : ServiceInstance {
  override val id: String get() = account.id
  override val instanceUrl: String get() = account.instanceUrl
  override fun toString() = "$id ($instanceUrl)"
}
