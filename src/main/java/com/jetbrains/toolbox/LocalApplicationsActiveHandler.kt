/*
 * Records installs, updates and rollbacks of local applications in per-channel history, and
 * deletes a channel's history when its application is removed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

class LocalApplicationsActiveHandler(
    private val settings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder
) {
    fun onAppInstalled(item: LocalFeedItem) {
        historyHolder.getHistory(item.channel).addHistoryEntry(item, HistoryAction.Install)
    }

    fun onAppRemoved(item: LocalFeedItem) {
        historyHolder.deleteEntry(item.channel)
    }

    fun onAppUpdate(newActiveItem: LocalFeedItem) {
        historyHolder.getHistory(newActiveItem.channel).addHistoryEntry(newActiveItem, HistoryAction.Update)
    }

    /**
     * The entry is recorded for rollbackTo under its own channel. When instant is true (the
     * default), it is recorded as Rollback; otherwise it is recorded as Downgrade.
     */
    fun onAppRollback(rollbackFrom: LocalFeedItem, rollbackTo: LocalFeedItem, instant: Boolean = true) {
        historyHolder.getHistory(rollbackTo.channel).addHistoryEntry(rollbackTo, if (instant) HistoryAction.Rollback else HistoryAction.Downgrade)
    }
}
