package com.jetbrains.toolbox.entry

interface AppNativeApi {
  fun shouldExitAfterInit(): Boolean

  /**
   * Process data received from **another instance** of the app
   *
   * @param message from another instance of the app
   */
  fun handleMessageFromSecondInstance(message: String)

  /**
   * Process deep links/URIs that Toolbox App is being called with

   * @param url deep link
   */
  fun handleUrl(url: String)

  /**
   * Open Toolbox App main window
   */
  fun openWindow()
}
