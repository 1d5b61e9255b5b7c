/*
 * Watches the application model and, on each change, starts automatic updates if the connection is
 * unrestricted. An emission qualifies when this manager's own update should install (not a
 * snapshot build, an update exists, the setting is on) or any local entry has auto-update.
 * doAutoUpdate then launches either the self-update or one coroutine per entry. Each entry
 * coroutine claims a pending action on the entry's channel and shows an indeterminate progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Manages the auto update of this manager or any other IDE installs we have.
 * This happens automatically when we are unrestricted connection
 *
 * **/
class AutoUpdateManager(
  private val updateManager: UpdateManagerImpl,
  private val selfSettings: SettingsManager,
  private val applicationManager: ApplicationManagerImpl,
  private val progressManager: ProgressManager,
  private val pendingActions: ApplicationPendingActions,
  private val modelHolder: ApplicationManagerModelHolder,
  private val isUnrestrictedConnection: () -> Boolean
) : CoroutineScope {

  /**
   * The getter builds a new SupervisorJob on every read, so each launch runs under its own job.
   */
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.IO

  init {
    launch {
      // collectLatest cancels an unfinished block when a newer model arrives, but coroutines
      // already launched keep running.
      modelHolder.model.collectLatest { model ->
        if (
          (!Build.isSNAPSHOT && updateManager.hasUpdate() && selfSettings.settings.value.update.installAutomatically)
          || model.localEntries.any { item -> item.hasAutoUpdate() }
        ) {

          if (isUnrestrictedConnection()) {
            // Passes the holder's current value rather than the collected model, which may be
            // newer.
            doAutoUpdate(modelHolder.model.value)
          } else {
            Logger.info("The connection is restricted: the automatic updates wait")
          }
        }
      }
    }
  }

  private fun doAutoUpdate(model: ApplicationManagerModel) {
    // The self-update takes precedence. With an update pending and two auto-updating entries, only
    // update(true) is launched in this pass.
    if (!Build.isSNAPSHOT && updateManager.hasUpdate() && selfSettings.settings.value.update.installAutomatically) {
      launch {
        updateManager.update(true)
      }
    } else {
      model.localEntries.forEach { item ->
        if (item.hasAutoUpdate()) {
          // Entries with no default update item are skipped.
          val nextUpdate = item.getDefaultUpdateItem() ?: return@forEach
          val localItem = item.getLocalItem()
          val presentableName = localItem.feedItem.presentableFullNameAndVersion
          launch {
            Logger.info("Automatic update of $presentableName in ${localItem.channelId}")
            val progress = progressManager.createProgress(i18n.tr("Updating {0}", presentableName), ActionProgress.ProgressType.INDETERMINATE, true)
            progress.use {
              val pendingAction = pendingActions.subscribe(localItem, it)
              // Null means the channel is busy. The progress is still closed by use.
              if (pendingAction == null) {
                Logger.error("$presentableName: another action is under way on its channel, no automatic update")
                return@launch
              } else {
                applicationManager.updateApplication(item, nextUpdate, pendingAction, true)
              }
            }
          }
        }
      }
    }
  }
}
