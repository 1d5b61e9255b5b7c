/*
 * Serializable log of install actions, each pairing a feed item with a timestamp string. The
 * history list is mutable and starts empty.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class HistoryAction { Install, Update, Rollback, Downgrade }

@Serializable
data class InstallationHistoryEntry(val action: HistoryAction, val item: RemoteFeedItem, val timestamp: String)

@Serializable
data class InstallationHistory(val history: MutableList<InstallationHistoryEntry> = mutableListOf())
