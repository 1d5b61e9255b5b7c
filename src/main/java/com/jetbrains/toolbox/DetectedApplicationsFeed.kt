/*
 * Picks the scanner for the running operating system, hands it the items of the current remote
 * feed and returns the local items it detects.
 */
package com.jetbrains.toolbox

/**
 * Scans for applications that are already installed.
 */
open class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {
    open fun detectedItems(localChannelHandler: LocalChannelProvider): List<LocalFeedItem> {
        // The remote feed is read once per call.
        val remoteFeedItems = remoteApplications.remoteFeed.value.items
        return when {
            OS.isWindows() -> {
                DetectedApplicationsScannerWindows(localChannelHandler).start(remoteFeedItems)
            }
            OS.isMac() -> {
                DetectedApplicationsScannerMac(localChannelHandler).start(remoteFeedItems)
            }
            OS.isLinux() -> {
                DetectedApplicationsScannerLinux(localChannelHandler).start(remoteFeedItems)
            }
            else -> {
                // Other operating systems detect nothing.
                emptyList()
            }
        }
    }
}
