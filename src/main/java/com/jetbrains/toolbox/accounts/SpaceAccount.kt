package com.jetbrains.toolbox.accounts

/** An account on a Space instance; its token was kept under [username] before it moved to [id]. */
data class SpaceAccount(override val id: String, val username: String) : Account
