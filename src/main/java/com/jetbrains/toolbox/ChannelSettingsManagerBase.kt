/*
 * Declares how settings are loaded and saved per channel; the feed-item overloads delegate through
 * the item's channel, and updateSettings does a read-modify-write on top of load and save.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

interface ChannelSettingsManagerBase {
    suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings?
    suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?)

    suspend fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? = loadChannelSettings(item.channel)

    suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) =
        saveChannelSettings(item.channel, settings)

    /**
     * Starts from a fresh ChannelSettings when none are stored, so the update lambda always gets
     * an object and the result is always saved.
     */
    suspend fun updateSettings(channel: LocalChannel, update: ChannelSettings.() -> Unit) {
        val settings = loadChannelSettings(channel) ?: ChannelSettings()
        settings.update()
        saveChannelSettings(channel, settings)
    }
}
