package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.Service

/** Holds the services the program connects to. */
interface ServiceManager {
  val services: List<Service<*>>
}
