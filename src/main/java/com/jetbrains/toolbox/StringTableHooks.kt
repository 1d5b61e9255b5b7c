package com.jetbrains.toolbox

/*
 * The tables read as `dh(..)[eh(..)]` (Downloader.kt, FeedDownloadStatus.kt, FeedLocation.kt) lost their data and their
 * decoder alike, and no decoder is written. These two give the least that lets those files load and run: every entry
 * reads as "-". So the HTTP headers named through them go out under the name "-" (no User-Agent, no Authorization),
 * the response headers read through them are not found, and their messages are "-".
 */
internal fun dh(table: Int, key: Int): Array<String> = arrayOf("-")

internal fun eh(index: Int, key: Long): Int = 0
