package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

/** The actions under way on the channels: one at a time for each. */
class ApplicationPendingActions {
    private val myActions = ConcurrentHashMap<LocalChannel, ActionProgress>()

    fun isUnderProgress(item: LocalFeedItem): Boolean = myActions[item.channel]?.data?.value?.closed == false

    /** Registers [progress] as the action on [item]'s channel; null when another one is under way there. */
    fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? {
        val current = myActions.merge(item.channel, progress) { old, new -> if (old.data.value.closed) new else old }
        return progress.takeIf { current === it }
    }
}
