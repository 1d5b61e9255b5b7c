package com.jetbrains.toolbox.manager

/** The UI's short messages at the bottom of the window; the UI is the host's, so nothing is shown here. */
class SnackbarManager
