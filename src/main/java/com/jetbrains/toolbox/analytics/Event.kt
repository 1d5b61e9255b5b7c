package com.jetbrains.toolbox.analytics

/** A group of events, as the collector knows it. */
open class EventGroup(val id: String)

/** One kind of event: its group and its id within the group. */
class Event(val group: EventGroup, val id: String)
