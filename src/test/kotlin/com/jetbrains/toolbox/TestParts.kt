package com.jetbrains.toolbox

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The program's settings, storage and keychain kept under [root], with the tools installed there. */
fun testSettings(root: File) =
    SettingsManagerImpl(root / "settings.json", StorageManagerImpl(root / "storage.json"), KeychainImpl(KeychainBackend(root / "keychain.properties")))
        .apply { settings.value = SelfSettings(install_location = root.path) }

/** The remote feed of a test: [items], never updated. */
class FixedFeed(items: List<RemoteFeedItem> = emptyList()) : RemoteApplicationsAccess {
    /**
     * Does nothing, so remoteFeed always holds the items given at construction.
     */
    override suspend fun updateRemoteFeed() {}
    /**
     * Only the items are set; the other two parts of the feed are empty.
     */
    override val remoteFeed: StateFlow<RemoteFeed> = MutableStateFlow(RemoteFeed(items, emptyList(), emptyList()))
}

/** Waits until [check] holds, failing after 30 seconds. */
fun eventually(check: () -> Boolean) = runBlocking { withTimeout(30_000) { while (!check()) delay(100) } }
