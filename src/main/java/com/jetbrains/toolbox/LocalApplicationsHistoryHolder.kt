/*
 * Declares access to, and deletion of, installation histories for each channel.
 */
package com.jetbrains.toolbox

interface LocalApplicationsHistoryHolder {
    fun getHistory(channel: LocalChannel): LocalApplicationsHistory

    fun deleteEntry(channel: LocalChannel)
}
