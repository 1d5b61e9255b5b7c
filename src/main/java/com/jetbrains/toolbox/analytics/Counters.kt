/*
 * Declares the analytics event catalogue as nested singleton objects. Each object is an EventGroup
 * with a fixed id string, and each property is an Event tied to that group by passing `this`.
 * Counters groups events about actions and measurements, while States groups events describing
 * current state. Ids are plain strings, so renaming one changes what is reported.
 */
package com.jetbrains.toolbox.analytics

object Counters {
  object Performance : EventGroup("performance") {
    val WindowActivated = Event(this, "window.activated")
    val WindowDeactivated = Event(this, "window.deactivated")
    val Memory = Event(this, "memory")
    val Cpu = Event(this, "cpu")
  }

  object ToolAction : EventGroup("tools") {
    val SkipUpdate = Event(this, "skipUpdate")
    val Update = Event(this, "update")
    val Reinstall = Event(this, "reinstall")
    val Downgrade = Event(this, "downgrade")
    val Install = Event(this, "install")
    val Uninstall = Event(this, "uninstall")
    val Rollback = Event(this, "rollback")
  }

  object IdeIntegration : EventGroup("ide.integration") {
    val Notification = Event(this, "notification")
    val DeleteLeftoverDirectories = Event(this, "deleteLeftoverDirectories")
  }

  object WhatsNew : EventGroup("whatsNew") {
    val Action = Event(this, "action")
  }
}

object States {
  object Common : EventGroup("common") {
    /**
     * The event id is "available", which does not follow the property name.
     */
    val FleetAvailable = Event(this, "available")
  }

  object Storage : EventGroup("storage") {
    val LeftoverIDEDirectories = Event(this, "leftoverDirectories")
  }

  /**
   * Only the group id is declared here; the group has no events of its own.
   */
  object Settings : EventGroup("settings")

  /**
   * The id "tools.state" keeps this group apart from ToolAction's "tools".
   */
  object Tools : EventGroup("tools.state") {
    val Installed = Event(this, "installed")
  }

  object Projects : EventGroup("projects") {
    val Count = Event(this, "count")
  }

  object Accounts : EventGroup("accounts") {
    val SignedIn = Event(this, "signedIn")
    val Keychain = Event(this, "keychain")
  }

  object Services : EventGroup("services") {
    val Connected = Event(this, "connected")
  }
}
