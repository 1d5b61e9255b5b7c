package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** What was done to a channel's builds. */
@Serializable
enum class HistoryAction { Install, Update, Rollback, Downgrade }

/** One step of a channel's history; [timestamp] is ISO-8601. */
@Serializable
data class InstallationHistoryEntry(val action: HistoryAction, val item: RemoteFeedItem, val timestamp: String)

/** The history file of a channel, rewritten whole on each change. */
@Serializable
data class InstallationHistory(val history: MutableList<InstallationHistoryEntry> = mutableListOf())
