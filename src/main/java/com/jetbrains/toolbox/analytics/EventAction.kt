package com.jetbrains.toolbox.analytics

/** What the user or the program did about an event's subject. */
@Suppress("EnumEntryName")
enum class EventAction {
  restart,
  update;

  operator fun plus(data: EventData): EventData = EventData("action" to name) + data
}

/** Who made what the event is about. */
enum class EventGenerator

/** Where in the window the event came from. */
enum class EventSource

/** The keychain the secrets are kept in. */
enum class EventKeychain { KWallet, InsecureStorage, LibSecret }

/** The kind of account an event is about. */
enum class EventAccount { JetBrainsAccount, Space, Enterprise }
