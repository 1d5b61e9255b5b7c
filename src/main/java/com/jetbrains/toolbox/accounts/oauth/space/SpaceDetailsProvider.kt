package com.jetbrains.toolbox.accounts.oauth.space

private const val MAX_DOWNLOAD_SIZE = 5L * 1024 * 1024 // 5Mb
