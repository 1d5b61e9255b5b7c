/*
 * Holds what one update check decided: the auto-update flag, the next update and its display
 * model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

internal data class UpdateManagerDecision(
    val isAutoUpdateEnabled: Boolean,
    val nextUpdate: RemoteFeedItem?,
    val model: UpdateInfo,
)
