/*
 * Groups the installed items of one local channel into a single entry and works out its update,
 * rollback and open options, then turns all of it into an ApplicationManagerModelLocalEntryModel.
 * The constructor adds the first item, and includeLocalItem adds more. setRootFeedItem picks the
 * representative item, and it must run before loadSettings, which reads rootItem and creates the
 * remote filter. includeRemoteItem and updateDefaultUpdateItem both need the filter and the root
 * item, and setPatches only has work to do once a default update is known. toJSON, equals and
 * hashCode need the root item and the filter.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.AcceptionLevels
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalApplicationsFilter
import com.jetbrains.toolbox.LocalApplicationsHistory
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.getPresentablePath
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant
import java.util.Locale

// string table, unmasked chunk by chunk from two packed blocks
private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(21)
    var count = 0
    var data = "*\u0006-rr\u0006\u0018C\u0005:yq\u001D\\\u0015\u000D)`w\u0000\u0012C\u0007)3o\u001A\u001D\u000F\u0001/j2O\u001DC\u0004>t\u007F\u000C\u0005C\u000B3rp\u0001\u0019\u000FR{\u0001?\u0001?\u0001?\u0001?\u0001?\u0001?\u000A\u000C\u0018>}3\u0006\u0008\u0006\u0005v\u0001?-,\u00067j>\u001C\u0017\u000A\u0018+vzO\u0009\u0013\u000C:g{\u001C\\\u0002\u001A>3\u007F\u001C\u0017\u0006\u000C{uq\u001DPC\u00064}{O\u001A\u000C\u001A{\u0001?"
    var dataLength = data.length
    var chunkLength = 52
    var key = 13
    var pos = -1
    // The first block starts with a fixed chunk length. When the first block runs out, the second
    // block is loaded with its own key. Reaching the end of the second block ends the loop.
    while (true) {
        pos++
        decoded[count++] = decodeString(key, unmaskChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < dataLength) {
            chunkLength = data[pos].code
            continue
        }
        if (key == 57) break
        data = "\u000B\u0001\u000B\u001B\u001B9\u0008FI\"h44\u000EID>\$w/\u000AS^2&0/OHL{\u0001\u000B\u000D6?\u001BN\\>\u001B\">\u0006SO6\u0001\u000B\u000D\$4\u000AKF\u0008+%5\u001FSc?\u0001\u000B\u0001\u000B\u0001\u000B"
        dataLength = data.length
        chunkLength = 1
        key = 57
        pos = -1
    }
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

/**
 * Single-character chunks get an extra XOR before the per-position mask is applied. Longer chunks
 * are returned unchanged.
 */
private fun unmaskChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x71).toChar()
    }
    return chars
}

/**
 * XORs each character with the key combined with a mask that repeats every seven positions, then
 * interns the result.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 110
            1 -> 101
            2 -> 86
            3 -> 30
            4 -> 19
            5 -> 98
            else -> 113
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Sorts entries by index first, then by root item name ignoring case in the default locale, then
 * by channel id, so entries with the same name still have a fixed order.
 */
private val compareForFeed: Comparator<ApplicationManagerModelLocalEntry> = Comparator { a, b ->
    if (a.index != b.index)
        a.index.compareTo(b.index)
    else {
        val aName = a.rootItem.presentableFullName.lowercase(Locale.getDefault())
        val bName = b.rootItem.presentableFullName.lowercase(Locale.getDefault())
        if (aName == bName)
            a.getChannelId().compareTo(b.getChannelId())
        else
            aName.compareTo(bName)
    }
}

class ApplicationManagerModelLocalEntry(private val item: LocalFeedItem) {
    companion object {
        fun getCompareForFeed() = compareForFeed
    }

    private val myLocalChannel = item.getChannel()
    private var myIsLegacyChannel = false

    /**
     * These two collections are declared before the init block because includeLocalItem, called
     * from init, writes to them. Properties declared after init are not yet set while it runs.
     */
    private val myQualityLevels = mutableMapOf<Int, ApplicationQuality>()
    private val myAllInstalledItems = mutableListOf<LocalFeedItem>()

    init {
        includeLocalItem(item)
    }

    var isInstalling = false
    private var myExpiryDate: Instant = Instant.EPOCH
    private var myFallbackDate: Instant = Instant.EPOCH
    private var myIsLicenceRecurrent = false

    private var myRootFeedItem: LocalFeedItem? = null
    private var myDefaultUpdate: RemoteFeedItem? = null
    private lateinit var myRemoteFilter: LocalApplicationsFilter

    private var mySkippedUpdateItems: MutableList<RemoteFeedItem> = mutableListOf()
    var index: Int = 0

    private var myPromoteUninstall: Boolean = false

    private var myIsTheOnlyOfItsType = true

    private var mySettings: ChannelSettings? = null
    private var mySettingsModel = ToolSettingsModel()

    private var myInstantRollback: LocalFeedItem? = null
    private var myDowngrade: RemoteFeedItem? = null
    private var myDefaultUpdatePatches: InstallPatchSequence? = null
    private val myOpenItems = mutableListOf<LocalFeedItem>()

    /**
     * Only the first item accepted here becomes the default update, so the order in which the
     * caller feeds remote items matters. A candidate is considered only if the filter declines the
     * root item, or the candidate has the root's build with a better quality, or the candidate
     * sorts before the root under compareByVersion. Candidates the filter skips are kept in the
     * skipped list, and other acceptance levels are dropped.
     */
    private fun updateDefaultUpdateItem(item: RemoteFeedItem) {
        if (myDefaultUpdate != null)
            return

        if (!(myRemoteFilter.accept(myRootFeedItem!!.feedItem) == AcceptionLevels.DECLINED
              || myRootFeedItem?.feedItem?.build == item.build
              && item.quality.isBetterThan(myRootFeedItem!!.feedItem.quality)
              || RemoteFeedItem.compareByVersion.compare(item, myRootFeedItem?.feedItem) < 0)
        ) return

        when (myRemoteFilter.accept(item)) {
            AcceptionLevels.ACCEPTED -> myDefaultUpdate = item
            AcceptionLevels.SKIPPED -> mySkippedUpdateItems.add(item)
            else -> {
            }
        }
    }

    fun setPromoteUninstall(value: Boolean) {
        myPromoteUninstall = value
    }

    /**
     * Returns false for items from another channel. If such an item has this entry's application
     * type, the entry stops counting as the only one of its type. Quality levels are keyed by
     * order, so a later item with the same order replaces the stored quality.
     */
    fun includeLocalItem(item: LocalFeedItem): Boolean {
        // don't combine entries from different channels
        if (item.getChannel() != myLocalChannel) {
            if (item.getApplicationType() == getApplicationType())
                myIsTheOnlyOfItsType = false
            return false
        }

        myAllInstalledItems.add(item)
        myQualityLevels[item.feedItem.qualityOrder()] = item.feedItem.quality
        return true
    }

    /**
     * Only detected channels whose uninstall is not being promoted take a reinstall item. The item
     * replaces any default update already chosen, provided its application type matches.
     */
    fun addReinstallItem(item: RemoteFeedItem) {
        if (isDetected() && !myPromoteUninstall) {
            if (getApplicationType() != item.applicationType) return
            myDefaultUpdate = item
        }
    }

    /**
     * Channels that are neither detected nor legacy ask the history for the active item among the
     * installed ones. The others use the first installed item, which starts out as the
     * constructor's item.
     */
    fun setRootFeedItem(history: LocalApplicationsHistory) {
        myRootFeedItem = if (!isDetected() && !isLegacy())
            history.getActiveItem(myAllInstalledItems)
        else
            myAllInstalledItems.first()
    }

    /**
     * Any failure while reading the filter from the settings marks the channel as legacy and falls
     * back to a filter built from the root item. The filter's quality is added only when no
     * installed item already uses that order. A root item with an invalid major version or quality
     * also marks the channel as legacy.
     */
    fun loadSettings(channelSettings: ChannelSettings) {
        mySettings = channelSettings

        try {
            myRemoteFilter = LocalApplicationsFilter.fromSettingsJSON(mySettings)
            myRemoteFilter.quality()?.let {
                if (!myQualityLevels.containsKey(it.order))
                    myQualityLevels[it.order] = it
            }
        }
        catch (e: Throwable) {
            myIsLegacyChannel = true
            myRemoteFilter = LocalApplicationsFilter.fromFeedItem(getLocalItem())
            if (!myLocalChannel.isDetected()) {
                Logger.debug(e, strings[13] + myLocalChannel)
            }
        }
        if (!rootItem.majorVersion.isValid() || !rootItem.quality.isValid()) {
            Logger.debug(strings[0] + myLocalChannel)
            myIsLegacyChannel = true
        }
    }

    /**
     *  load rollback items history
     */
    fun loadHistory(history: LocalApplicationsHistory) {
        // The return inside let leaves loadHistory itself. So when the history offers an instant
        // rollback item, no downgrade is looked up, even if that item is not among the installed
        // ones and so is not kept.
        if (!isDetected() && !isLegacy()) {
            // no changes for detected items
            history.getInstantRollbackItem(myAllInstalledItems)?.let {
                if (myAllInstalledItems.contains(it))
                    myInstantRollback = it
                return
            }
            // The downgrade is looked up by the build of the first installed item.
            myDowngrade = history.getRollbackItem(
                myAllInstalledItems[0].build
            )
        }
    }

    fun setSettingsModel(settingsModel: ToolSettingsModel) {
        mySettingsModel = settingsModel
    }

    /**
     * Every path returns false. An accepted item only adds its quality level and may become the
     * default update. Items are ignored for legacy, detected or installing entries, and for items
     * whose type neither matches this entry's type nor supersedes it.
     */
    fun includeRemoteItem(item: RemoteFeedItem): Boolean {

        if (isLegacy())
            return false

        if (isDetected())
            return false

        if (isInstalling)
            return false

        if (!(getApplicationType() == item.applicationType
                    || item.supersededTypes.contains(getApplicationType()))
        ) return false

        myQualityLevels[item.qualityOrder()] = item.quality
        updateDefaultUpdateItem(item)
        return false
    }

    /**
     * Call this after the remote items have been included. Until then there is no default update,
     * and no patch sequence is chosen.
     */
    fun setPatches(graph: ApplicationPackagePatchesGraph) {
        myDefaultUpdate?.let {
            myDefaultUpdatePatches = graph.select(it)
        }
    }

    /**
     * With zero or one item, the list is copied as given. Otherwise items are ordered by the saved
     * ordering paths. For example, open items A, B and C with an ordering that names only C's
     * directory give C, A, B.
     */
    fun setOpenItems(openFeedItems: List<LocalFeedItem>) {
        myOpenItems.clear()
        if (openFeedItems.size <= 1) {
            myOpenItems.addAll(openFeedItems)
            return
        }
        val remainingItems = openFeedItems.toMutableList()

        // items matching the saved ordering come first, the rest follow
        mySettings?.ordering.orEmpty().forEach {
            // Paths are compared in canonical form, so two spellings of the same directory still
            // match.
            val canonical = File(it.path).canonicalPath

            if (canonical.isEmpty()) return@forEach

            val siblingItems = openFeedItems.partition { i ->
                i.applicationDir.canonicalPath == canonical
            }
            myOpenItems.addAll(siblingItems.first)
            remainingItems.removeAll(siblingItems.first)
        }

        myOpenItems.addAll(remainingItems)
    }

    /**
     * Same as the quality step in loadSettings, except that a quality the filter reports as
     * invalid is not added.
     */
    fun sortItems() {
        myRemoteFilter.quality()?.let {
            if (it.isValid()) {
                if (!myQualityLevels.containsKey(it.order))
                    myQualityLevels[it.order] = it
            }
        }
    }

    /**
     * The legacy flag only counts for channels that are not detected and not installing.
     */
    fun isLegacy() = myIsLegacyChannel && !isDetected() && !isInstalling

    fun isDetected() = myLocalChannel.isDetected()

    fun isOnline() = item.feedItem.isOnline

    /**
     * Builds the model from the current filter, the quality levels, the version toggle and the
     * open items. The root item must be set, because it is dereferenced with !!.
     */
    fun toJSON(pending: ApplicationPendingActions? = null): ApplicationManagerModelLocalEntryModel {
        val currQuality = myRemoteFilter.quality()
        // With no quality in the filter, order 0 marks the current level.
        val currQualityOrder = currQuality?.order ?: 0
        // Levels are listed by ascending order. Each level carries the settings JSON for a filter
        // built from the current one with that quality applied, or null when there are no
        // settings.
        val qualityLevels = ToolUpdateQuality(currQuality,
                                              myQualityLevels
                                                  .keys
                                                  .toSet()
                                                  .toList()
                                                  .sorted()
                                                  .map {
                                                      val quality = myQualityLevels[it]!!
                                                      ToolUpdateQualityLevel(
                                                              currQualityOrder == it,
                                                              quality.toModel(),
                                                              quality,
                                                              LocalApplicationsFilter(
                                                                      myRemoteFilter
                                                              ).apply {
                                                                  updateQuality(quality)
                                                              }.let {
                                                                  mySettings?.run(it::updateFilterSettingsJSON)
                                                              }
                                                          )
                                                  }
        )

        // The first value tells whether a major-version filter is active. The second is the
        // settings JSON with the version filter toggled for the root item's major version.
        val updateVersion = ToolUpdateVersion(
                myRemoteFilter.majorVersion() != null,
                LocalApplicationsFilter(myRemoteFilter).apply {
                    toggleVersionFilter(myRootFeedItem!!.feedItem.majorVersion)
                }.let {
                    mySettings?.run (it::updateFilterSettingsJSON)
                }
        )

        val filter = ToolUpdateFilter(qualityLevels, updateVersion)

        var defaultOpenItem: ToolOpenItem? = null
        val openItemsScriptsIdMap = mutableMapOf<String, ToolOpenItem>()
        val openItems = myOpenItems
            .mapIndexed { i, item ->
                val activeSubitem =
                    item.feedItem.toJson()[strings[15]].toBool()

                val scriptId = item.feedItem.toJson()[strings[17]].asString()

                val openItem = ToolOpenItem(
                    strings[7] + i,
                    activeSubitem,
                    item.getChannel().channelId,
                    item.installDir,
                    ToolOpenItem.fromFeedItem(item.feedItem)
                )

                if (!activeSubitem && defaultOpenItem == null)
                    defaultOpenItem = openItem

                // Items with a non-empty script id are mapped by that id. The map is filled even
                // when the list below is replaced by an empty one.
                if (scriptId != "")
                    openItemsScriptsIdMap[scriptId] = openItem
                openItem
            }.let {
                // The open item list is only reported when there is more than one item.
                if (it.size > 1) it else emptyList()
            }


        // The flag after the settings model is true when other entries of the same type exist and
        // the filter's quality order differs from the root item's own quality. The two default
        // update values are the normal update and the skipped-only update.
        return ApplicationManagerModelLocalEntryModel(
                ApplicationManagerModelRemoteFeedItem.fromFeedItem(
                        myRootFeedItem!!.feedItem
                ),
                !isInstalling,
                pending?.isUnderProgress(myRootFeedItem!!),
                getPresentablePath(myRootFeedItem!!.installDir),
                myRootFeedItem!!.installDir,
                isDetected(),
                mySettingsModel,
                !myIsTheOnlyOfItsType && currQualityOrder != myRootFeedItem!!.feedItem.qualityOrder(),
                myRootFeedItem!!.canBeUninstalled(),
                myPromoteUninstall && myRootFeedItem!!.canBeUninstalled(),
                mySettings,
                myLocalChannel.channelId,
                myInstantRollback?.feedItem,
                getDefaultUpdateItem()?.remoteItem,
                getDefaultUpdateItem(
                        true,
                        true
                )?.remoteItem,
                myDowngrade,
                filter,
                openItems,
                openItemsScriptsIdMap
        )
    }

    /**
     * @return the root item if [subitem] is null, otherwise the open item with the same
     * application type and build, or null if there is none
     *
     * @param subitem subitem in the activate request to find
     */
    fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? {
        // A null subitem means the root item is activated.
        if (subitem == null)
            return myRootFeedItem

        // The first open item with the same application type and build wins.
        openItems.forEach { item ->
            if (item.feedItem.applicationType == subitem.applicationType
                && item.feedItem.build == subitem.build
            ) {
                return item
            }
        }
        return null
    }

    fun getLocalItem() = myRootFeedItem!!

    fun getSettings() = mySettings

    fun getCustomName(): String = mySettings?.customName ?: ""

    fun getInstalledItems() = myAllInstalledItems

    val rootItem: RemoteFeedItem
        get() = myRootFeedItem!!.feedItem

    val openItems
        get() = myOpenItems

    /**
     * Links marked installedViaLink never offer updates. A chosen default update goes into the
     * current channel, unless the root is detected or the update has another application type;
     * then channel is null. Example: onlySkipped true with a default update present logs and
     * returns null. With no default update, the first skipped item is returned only when
     * acceptSkipped is true.
     */
    fun getDefaultUpdateItem(acceptSkipped: Boolean = false, onlySkipped: Boolean = false): InstallItem? {
        if (mySettings?.installedViaLink == true) return null

        val message = "[" + getLocalItem().getApplicationType() + " " + getLocalItem().getChannel() + "]"
        myDefaultUpdate?.let {
            if (onlySkipped) {
                Logger.info(strings[9] + message)
                return null
            }
            return if (getLocalItem().isDetected() || getLocalItem().getApplicationType() != it.applicationType)
                InstallItem(channel = null, remoteItem = it, patches = myDefaultUpdatePatches)
            else
                InstallItem(channel = getLocalItem().getChannel(), remoteItem = it, patches = myDefaultUpdatePatches)
        }

        return if (mySkippedUpdateItems.isNotEmpty() && acceptSkipped)
            InstallItem(
                    channel = getLocalItem().getChannel(),
                    remoteItem = mySkippedUpdateItems.first(),
                    patches = myDefaultUpdatePatches
            )
        else
            null
    }


    fun getInstantRollbackItem() = myInstantRollback

    fun getDowngradeItem() =
        myDowngrade?.let {
            InstallItem(getLocalItem().getChannel(), it, null)
        }


    /**
     * Before setRootFeedItem runs, this falls back to the channel's application type.
     */
    fun getApplicationType(): String {
        return myRootFeedItem?.applicationType ?: myLocalChannel.applicationType
    }

    fun getChannel() = myLocalChannel

    fun getChannelId() = myLocalChannel.channelId

    fun getPromoteUninstall() = myPromoteUninstall

    fun getSettingsModel() = mySettingsModel

    /**
     * Skipped updates are not counted here, because the default call does not accept them.
     */
    fun hasAutoUpdate() = mySettings?.installAutomatically == true && getDefaultUpdateItem() != null

    /**
     * Equality and hashing both use the full toJSON model, so both need the root item and the
     * filter to be set. Two entries with the same model compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return if (other !is ApplicationManagerModelLocalEntry) false
        else this.toJSON() == other.toJSON()
    }

    override fun hashCode(): Int {
        return this.toJSON().hashCode()
    }
}
