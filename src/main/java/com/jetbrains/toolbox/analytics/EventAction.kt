/*
 * Lets an action be added to event data under the "action" key, and declares enums that name
 * keychain kinds and account kinds.
 */
package com.jetbrains.toolbox.analytics

@Suppress("EnumEntryName")
enum class EventAction {
  restart,
  update;

  /**
   * If data also has an "action" key, its value wins, because the right operand overrides.
   */
  operator fun plus(data: EventData): EventData = EventData("action" to name) + data
}

enum class EventGenerator

enum class EventSource

enum class EventKeychain { KWallet, InsecureStorage, LibSecret }

enum class EventAccount { JetBrainsAccount, Space, Enterprise }
