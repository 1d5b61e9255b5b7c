/*
 * Builds the application manager model from local installed, detected and installing feed items
 * plus remote feed and patch items. buildModel runs a fixed sequence of private steps over two
 * shared mutable lists, one of local entries and one of remote entries, and checks for
 * cancellation between steps. Local entries are collected first so that later steps can attach
 * settings, history, remote items, patches and open targets to them. Remote items that no existing
 * entry accepts become new remote entries. Both lists are then sorted and returned in the model,
 * and log text comes from a string table the companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.time.Instant
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext

/**
 * Holds no per-build state: every call to buildModel works only on its own fresh entry lists.
 */
class ApplicationManagerModelBuilder(
  private val settingsManager: SettingsManager,
  private val channelSettings: ChannelSettingsManagerBase,
  private val historyHolder: LocalApplicationsHistoryHolder,
  private val locals: LocalChannelProvider
) {

  /**
   * The step order matters. Installed items are scanned before detected ones so the
   * promote-uninstall check can see installed entries of the same type. Settings are loaded before
   * the settings model is built because that step reads isInstalling. Local entries must exist
   * before remote items are matched against them.
   */
  suspend fun buildModel(
    remoteFeed: List<RemoteFeedItem>,
    remotePatches: List<RemotePatchItem>,
    localInstallingItems: List<LocalFeedItem>,
    localInstalledFeed: List<LocalFeedItem>,
    localDetectedFeed: List<LocalFeedItem>,
    fullLocalDetectedFeed: List<LocalFeedItem>,
    settingsModelSectionProviders: List<SettingsModelSectionProvider>
  ): ApplicationManagerModel {

    val myInstalledEntries = mutableListOf<ApplicationManagerModelLocalEntry>()
    val myRemoteEntries = mutableListOf<ApplicationManagerModelRemoteEntry>()
    // ensureActive throws CancellationException once the job is cancelled, so a cancelled build
    // stops between steps instead of returning a partial model.
    coroutineContext.ensureActive()

    scanInstalledApps(localInstalledFeed, myInstalledEntries, settingsManager)
    coroutineContext.ensureActive()

    scanInstalledApps(localDetectedFeed, myInstalledEntries, settingsManager)
    coroutineContext.ensureActive()

    scanInstallingApps(localInstallingItems, myInstalledEntries)
    coroutineContext.ensureActive()

    // Sets isInstalling on each entry, which setSettingsModel reads next.
    loadLocalSettingsAndHistory(myInstalledEntries)
    coroutineContext.ensureActive()

    setSettingsModel(
      settingsModelSectionProviders = settingsModelSectionProviders,
      myInstalledEntries
    )
    coroutineContext.ensureActive()

    scanRemoteItems(remoteFeed, myInstalledEntries, myRemoteEntries)
    coroutineContext.ensureActive()

    resolvePatches(localInstalledFeed, remotePatches, myInstalledEntries, myRemoteEntries)
    coroutineContext.ensureActive()

    setOpenItems(fullLocalDetectedFeed, myInstalledEntries)
    coroutineContext.ensureActive()

    finalizeLocals(myInstalledEntries)
    coroutineContext.ensureActive()

    finalizeRemotes(myRemoteEntries)
    coroutineContext.ensureActive()

    return ApplicationManagerModel(myInstalledEntries, myRemoteEntries)
  }

  private fun setOpenItems(
    localDetectedFeed: List<LocalFeedItem>,
    myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>
  ) {
    myInstalledEntries.forEach {
      val openIn = mutableListOf<LocalFeedItem>().apply {
        addAll(ReSharperInstaller.getOpenFeedItems(localDetectedFeed, it))
        if (isEmpty()) {
          add(it.getLocalItem())
        }
      }
      it.setOpenItems(openIn)
    }
  }

  private fun resolvePatches(
    localItems : List<LocalFeedItem>,
    patches: List<RemotePatchItem>,
    myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
    myRemoteEntries: MutableList<ApplicationManagerModelRemoteEntry>
  ) {

    // Every entry gets its own graph, but each graph is built from the same complete local feed
    // and patch list.
    myInstalledEntries.forEach {
      it.setPatches(ApplicationPackagePatchesGraph(localItems, patches))
    }
  }

  /**
   * Matches remote items to entries after sorting by name and version, skipping expired items and
   * keeping only the first item for each application type, quality order and version order. For
   * example, two items with the same type, quality order 1 and version order 3 yield one kept
   * item, whichever sorts first.
   */
  private fun scanRemoteItems(
    remoteFeed: List<RemoteFeedItem>,
    myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
    myRemoteEntries: MutableList<ApplicationManagerModelRemoteEntry>
  ) {

    val orderedRemoteFeed = remoteFeed.sortedWith(RemoteFeedItem.compareByNameAndVersion)

    val duplicates = LinkedHashSet<Pair<ApplicationType, Pair<Int, Int>>>()
    for (item in orderedRemoteFeed) {
      // An item with no expiration date is never skipped here.
      if (item.expirationDate?.isBefore(Instant.now()) == true) {
        continue
      }

      val duplicateKey = Pair(item.applicationType, Pair(item.qualityOrder(), item.versionOrder()))
      if (duplicates.contains(duplicateKey)) {
        continue

      }
      duplicates.add(duplicateKey)

      var wasAdded = false
      myInstalledEntries.forEach {
        // The non-short-circuit or still calls includeRemoteItem on every entry after one has
        // accepted the item, so one item can attach to several entries.
        wasAdded = it.includeRemoteItem(item) or wasAdded
      }

      myRemoteEntries.forEach {
        wasAdded = it.includeRemoteItem(item) or wasAdded
      }

      // A new remote entry created here can take later items through the loop above.
      if (!wasAdded) {
        myRemoteEntries.add(ApplicationManagerModelRemoteEntry(item))
      }
    }

    // Remote entries are sorted before findReinstallItem and markInstalledBuild query them.
    myRemoteEntries.forEach(ApplicationManagerModelRemoteEntry::sortItems)

    // Pairs entries by application type. Only detected local entries get a reinstall item matching
    // their root build, but every matching remote entry marks the local build as installed.
    myInstalledEntries.forEach { entry ->
      for (remoteEntry in myRemoteEntries) {
        if (remoteEntry.applicationType == entry.getApplicationType()) {
          if (entry.isDetected()) {
            remoteEntry.findReinstallItem(entry.rootItem.build)?.let {
              entry.addReinstallItem(it)
            }
          }

          remoteEntry.markInstalledBuild(entry.getLocalItem().build)
        }
      }
    }
  }

  /**
   * Builds a settings model only for entries that are neither detected nor installing. A provider
   * that throws is logged and skipped, so the other providers still fill the same model.
   */
  private fun setSettingsModel(
    settingsModelSectionProviders: List<SettingsModelSectionProvider>,
    myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>
  ) {
    myInstalledEntries.forEach { installedEntry ->
      if (installedEntry.isDetected() || installedEntry.isInstalling) {
        return@forEach
      }

      val channel = installedEntry.getChannel()
      val model = ToolSettingsModel()
      for (provider in settingsModelSectionProviders) {
        try {
          provider.generateModelSettingsSection(installedEntry.getLocalItem(), model)
        } catch (e: Throwable) {
          Logger.error(decodedStrings[9] + provider + decodedStrings[0] + channel + decodedStrings[6] + e.message)
        }
      }

      installedEntry.setSettingsModel(model)
    }
  }

  /**
   * Channel settings are loaded only for non-detected entries, and runBlocking blocks this thread
   * until the load finishes. If the load fails or the entry is detected, default settings filtered
   * by the entry's application type are used.
   */
  private fun loadLocalSettingsAndHistory(myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    myInstalledEntries.forEach { installedEntry ->
      val channel = installedEntry.getChannel()
      val buildCount = installedEntry.getInstalledItems().size
      Logger.info(decodedStrings[7] + channel + decodedStrings[11] + buildCount)

      installedEntry.isInstalling = locals.isInstalling(installedEntry.getChannel())

      val updateSettings = if (!installedEntry.isDetected()) {
        try {
          runBlocking { channelSettings.loadChannelSettings(channel) }
        } catch (e: Throwable) {
          Logger.error(e, decodedStrings[4] + channel + decodedStrings[3] + e.message + decodedStrings[1])
          null
        }
      }
      else null

      val settings = updateSettings ?: ChannelSettings(UpdateFilter(installedEntry.getApplicationType()))
      val parsedHistory = historyHolder.getHistory(installedEntry.getChannel())

      // The root feed item is set from history before settings and history are loaded into the
      // entry.
      installedEntry.apply {
        setRootFeedItem(parsedHistory)
        loadSettings(settings)
        loadHistory(parsedHistory)
      }
    }
  }

  /**
   * Each entry's items are sorted first, then the entries themselves by the feed comparator.
   */
  private fun finalizeLocals(myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    myInstalledEntries.forEach {
      it.sortItems()
    }

    myInstalledEntries.sortWith(ApplicationManagerModelLocalEntry.getCompareForFeed())
  }

  private fun finalizeRemotes(myRemoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
    myRemoteEntries.forEach {
      it.sortItems()
    }

    myRemoteEntries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
  }

  /**
   * Offers each item to every existing entry. If none accepts it, a new entry is created with its
   * ordering index from settings. Promote-uninstall is set only when the item is itself detected
   * and a non-detected entry of the same type already exists. For example, an installed entry of
   * type X followed by an unaccepted detected item of type X gives a new entry with
   * promote-uninstall on.
   */
  private fun scanInstalledApps(
    localFeed: List<LocalFeedItem>,
    myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
    settingsManager: SettingsManager
  ) {

    localFeed.forEach { item ->
      var added = false
      var detected = false

      myInstalledEntries.forEach { entry ->
        added = entry.includeLocalItem(item) or added
        detected = (entry.getApplicationType() == item.applicationType && !entry.isDetected()) or detected
      }

      if (!added) {
        val indexByTypeAndChannel = settingsManager.settings.value
          .getOrderingIndex(item.applicationType, item.channelId)

        val entry = ApplicationManagerModelLocalEntry(item).apply {
          index = indexByTypeAndChannel
          setPromoteUninstall(detected && item.isDetected)
        }

        myInstalledEntries.add(entry)
      }
    }
  }

  private fun scanInstallingApps(
    installing: List<LocalFeedItem>,
    myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>
  ) {

    // Installing items are never merged: each becomes its own entry.
    installing.forEach { item ->
      val entry = ApplicationManagerModelLocalEntry(item).apply {
        index = settingsManager.settings.value.getOrderingIndex(item.applicationType, item.channelId)
      }

      myInstalledEntries.add(entry)
    }
  }

  /**
   * Table of 12 log fragments, filled once during class initialization and indexed by the logging
   * calls above.
   */
  private companion object {
    // Encoded string table, decoded once from two length-prefixed datasets
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(12)
      var stringIndex = 0

      // Each dataset is a run of records in which a length character precedes its payload. The
      // first record's length comes from datasetChar instead. After the first dataset is used up,
      // the loop switches to the second dataset with its own starting length and key position,
      // then stops.
      var currentString = "H{\u0002CtDZH{\u000CX8\u0001=\u0001>\u0002R=\u001F+r\u0016F|\u0001P\u0007iCFw@ZHi\u000BO8R[\u001Ci\u000AD\u007FR\u001E\u0007{C\u0001>"
      var stringLength = currentString.length
      var datasetChar = '\u000C'
      var datasetIndex = -1
      var keyPosition = 69
      var secondDataset = false

      while (true) {
        datasetIndex++
        val keyLength = datasetChar.code
        val dataset = currentString.substring(datasetIndex, datasetIndex + keyLength).toCharArray()

        if (dataset.size < 2) {
          dataset[0] = (dataset[0].code xor 0x7B).toChar()
        }

        // Every record in a dataset uses the same keyPosition, and stringIndex fills the table in
        // record order across both datasets.
        strings[stringIndex++] = decryptString(keyPosition, dataset)
        datasetIndex += keyLength

        if (datasetIndex < stringLength) {
          datasetChar = currentString[datasetIndex]
          continue
        }
        if (secondDataset) {
          break
        }

        currentString = "I&\u00080n\u0019_m_IS\u0001%\u001E'n\u001D\u0011p_Q\u0007o\u0016Vp\u001AV\u0016e\u000CXlT\u0005\u0003t\u0017Gj^@\u0001&\u0001%\u000A_&\u001ADjVA\u0000<X"
        stringLength = currentString.length
        datasetChar = '\u0002'
        datasetIndex = -1
        keyPosition = 94
        secondDataset = true
      }
      decodedStrings = strings
    }

    /**
     * Each character is XORed with keyPosition XORed with one of seven constants, chosen by index
     * mod 7. For index 8, 8 % 7 is 1, giving offset 88; with keyPosition 69 the mask is 69 xor 88
     * = 29.
     */
    private fun decryptString(keyPosition: Int, stringArray: CharArray): String {
      var currentCharToDecipher = 0
      while (currentCharToDecipher < stringArray.size) {
        val c: Char = stringArray[currentCharToDecipher]
        val keyOffset = when (currentCharToDecipher % 7) {
          0 -> 45

          1 -> 88

          2 -> 38

          3 -> 111

          4 -> 93

          5 -> 100

          else -> 123
        }
        // The array is changed in place, so the caller's dataset array holds the result.
        stringArray[currentCharToDecipher] = (c.code xor (keyPosition xor keyOffset)).toChar()
        ++currentCharToDecipher
      }
      // intern returns the canonical pooled instance of the resulting string.
      return java.lang.String(stringArray).intern()
    }
  }
}
