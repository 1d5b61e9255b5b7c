package com.jetbrains.toolbox

import java.io.File

interface LocalChannelProvider {
    /**
     * Provides [LocalChannel] for specified [applicationId] and [channelId] in [dir].
     */
    fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel

    fun isInstalling(channel: LocalChannel): Boolean

}
