package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalChannel

class ApplicationManagerModelRemoteEntry(item: RemoteFeedItem) {
    companion object {

        /**
         * Compare by the root item's order value, and then by name and version.
         */
        val compareForFeed = Comparator<ApplicationManagerModelRemoteEntry> { a, b ->

            val aOrderValue = a.rootItem.orderValue
            val bOrderValue = b.rootItem.orderValue

            if (aOrderValue != bOrderValue) {
              aOrderValue - (bOrderValue )
            }else {
                RemoteFeedItem.compareByNameAndVersion.compare(a.rootItem, b.rootItem)
            }

        }

    }

    private var myRootItem: RemoteFeedItem
    private val myAllRemoteItems = ArrayList<RemoteFeedItem>()
    private val myPatches = mutableMapOf<String, InstallPatchSequence>()
    private val myInstalledBuilds = mutableSetOf<String>()
    private val myApplicationType: String

    val rootItem: RemoteFeedItem
        get() = myRootItem

    /**
     * Return the information from [RemoteFeedItem.applicationType] for the item added first in the entry.
     */
    val applicationType: String
        get() = myApplicationType

    val remoteItems: List<RemoteFeedItem>
        get() = myAllRemoteItems


    init {
        myRootItem = item
        myApplicationType = item.applicationType

        includeRemoteItem(item)
    }

    fun includeRemoteItem(item: RemoteFeedItem): Boolean {
        // skip items with different application type
        if (myApplicationType != item.applicationType) return false
        myAllRemoteItems.add(item)
        return true
    }

    fun markInstalledBuild(build: String) {
        myInstalledBuilds.add(build)
    }

    /**
     * Match patches to all remote items.
     */
    fun setPatches(graph: ApplicationPackagePatchesGraph) {
        // match patches to remote items
        myAllRemoteItems.forEach { item ->
            graph.select(item)?.let {
                myPatches[item.build] = it
                return@forEach
            }
        }
    }

    /**
     * Picks the root item as the best one by quality and version, then sorts all items by version.
     * Nothing changes when there are no items.
     */
    fun sortItems() {
        myAllRemoteItems.maxWithOrNull(RemoteFeedItem.compareByQualityAndVersion)?.let {
            myRootItem = it
        } ?: return

        myAllRemoteItems.sortWith(RemoteFeedItem.compareByVersion)
    }

    /**
     * Find the specific remote feed item corresponding to [build] request. Realize it
     * as install item, eventually carrying patches.
     */
    fun findInstallItem(targetChannel: LocalChannel?, applicationType: String, build: String): InstallItem? {
        myAllRemoteItems.find { item -> item.applicationType == applicationType && item.build == build }?.let {
            return findInstallItem(targetChannel, it)
        } ?: return null
    }

    /**
     * Realize [item] as install item, carrying the patches matched to its build, if any.
     */
    fun findInstallItem(targetChannel: LocalChannel?, item: RemoteFeedItem): InstallItem {
        return InstallItem(
            targetChannel,
            item,
            myPatches[item.build]
        )
    }

    /**
     * Finds the item for reinstallation: among the items not older than [build], the one with
     * the lowest quality order. Returns null when that item is [build] itself.
     */
    fun findReinstallItem(build: String): RemoteFeedItem? {
        var reinstallItem: RemoteFeedItem? = null
        for (item in myAllRemoteItems) {
            // Keep a valid candidate unless the item has a lower quality order
            if (reinstallItem != null && reinstallItem.isValid() && reinstallItem.qualityOrder() <= item.qualityOrder()) {
                continue;
            }

            if (Version(build) > Version(item.build)) {
                continue;
            }

            reinstallItem = item
        }

        if (reinstallItem?.build == build) {
            return null;
        }

        return reinstallItem
    }

    /**
     * Serialize to JSON.
     */
    fun toJSON(): ApplicationManagerModelRemoteEntryModel {
        return ApplicationManagerModelRemoteEntryModel(
            rootItem = ApplicationManagerModelRemoteFeedItem.fromFeedItem(rootItem),
            isZombie = false,
            isOnline = rootItem.isOnline,
            remotePresentableFullName = rootItem.presentableFullName,
            remoteItems = myAllRemoteItems.toList(),
            installedBuilds = myInstalledBuilds.toList(),
            toolOpenItem = ToolOpenItem.fromFeedItem(myAllRemoteItems.minByOrNull { it.quality.order } ?: myRootItem)
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ApplicationManagerModelRemoteEntry) {
            return false
        }
        return toJSON() == other.toJSON()
    }

    override fun hashCode() = toJSON().hashCode()
}
