/*
 * An event is the pair of its owning group and its own id string; EventGroup is open so that
 * concrete groups can subclass it.
 */
package com.jetbrains.toolbox.analytics

open class EventGroup(val id: String)

class Event(val group: EventGroup, val id: String)
