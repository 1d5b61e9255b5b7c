/*
 * Read access to the remote feed state, plus a suspending refresh.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface RemoteApplicationsAccess {

    suspend fun updateRemoteFeed()

    val remoteFeed: StateFlow<RemoteFeed>

}
