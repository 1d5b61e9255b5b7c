package com.jetbrains.toolbox.manager

/** The UI is the host's, so nothing is shown here. */
class SnackbarManager
