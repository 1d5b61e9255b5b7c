/*
 * Allows at most one open action per channel. subscribe claims the channel for a progress unless
 * an unclosed progress already holds it, and returns null when refused.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

class ApplicationPendingActions {
    private val myActions = ConcurrentHashMap<LocalChannel, ActionProgress>()

    fun isUnderProgress(item: LocalFeedItem): Boolean = myActions[item.channel]?.data?.value?.closed == false

    fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? {
        // merge is atomic per key, so two racing subscribers cannot both win. A closed holder is
        // replaced by the new progress.
        val current = myActions.merge(item.channel, progress) { old, new -> if (old.data.value.closed) new else old }
        return progress.takeIf { current === it }
    }
}
