package com.jetbrains.toolbox

class ApplicationManagerImpl {
  companion object {
    /** Guards of the loops in the feed loader, Query and Capabilities: null lets every loop run to its end. */
    fun XmlUtilExa(): Any? = null

    fun flowGuard(): Any? = null

    fun flowFlags(): Any? = null
  }
}
