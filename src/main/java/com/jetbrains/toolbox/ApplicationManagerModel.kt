/*
 * Holds an app's local and remote entries and derives views of them: a grouped JSON model, a count
 * of local entries with a default update, and lookups by application type. toJSON sorts each local
 * entry into exactly one of four groups and converts remote entries unchanged and in order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

class ApplicationManagerModel(
    val localEntries: List<ApplicationManagerModelLocalEntry>,
    val remoteEntries: List<ApplicationManagerModelRemoteEntry>
) {
    /**
     * Used to reconstruct simpler json from the model. Groups local entries by their state.
     */
    fun toJSON(pendingActions: ApplicationPendingActions): ModelJson {
        // The splits run in order, so an entry that is both detected and online lands only in
        // detected.
        val (detected, undetected) = localEntries.partition { it.getLocalItem().isDetected }
        val (online, offline) = undetected.partition { it.getLocalItem().feedItem.isOnline }
        // Entries with null settings count as not installed via link and fall into the plain
        // applications group.
        val (installedViaLink, otherOffline) = offline.partition { it.getSettings()?.installedViaLink ?: false }
        return ModelJson(
            applications = otherOffline.map { it.toJSON(pendingActions) },
            installedViaLink = installedViaLink.map { it.toJSON(pendingActions) },
            online = online.map { it.toJSON(pendingActions) },
            detected = detected.map { it.toJSON(pendingActions) },
            remote = remoteEntries.map(ApplicationManagerModelRemoteEntry::toJSON),
        )
    }

    fun getDefaultUpdatesCount(): Int {
        return localEntries.count { it.getDefaultUpdateItem() != null }
    }

    /**
     * Returns the first entry matching both type and channel; later duplicates are ignored, and
     * null means no match.
     */
    fun findLocalEntry(applicationType: String, channelId: String): ApplicationManagerModelLocalEntry? {
        return localEntries.firstOrNull {
            it.getApplicationType() == applicationType && it.getChannelId() == channelId
        }
    }

    fun findRemoteEntry(applicationType: String): ApplicationManagerModelRemoteEntry? {
        return remoteEntries.firstOrNull { it.applicationType == applicationType }
    }
}
