package com.jetbrains.toolbox

/*
 * The tables read as `dh(..)[eh(..)]` (Downloader.kt, FeedDownloadStatus.kt, FeedLocation.kt) lost their data and their
 * decoder alike, and no decoder is written. These two give the least that lets those files load and run: every entry
 * reads as "-". So the HTTP headers named through them go out under the name "-" (no User-Agent, no Authorization),
 * the response headers read through them are not found, and their messages are "-".
 */
internal fun dh(table: Int, key: Int): Array<String> = arrayOf("-")

/**
 * Always index 0, the only entry dh returns, so every lookup stays in range.
 */
internal fun eh(index: Int, key: Long): Int = 0

/*
 * The table of ApplicationPackageVerifierKt.kt keeps its data, but `strings(..)`, its decoder, is lost and none is
 * written: every entry reads as "-". So no checksum algorithm is recognised (the feed's "SHA-256" and "SHA-512" are not
 * "-"), and `verifyChecksums` ends every package, with checksums or without, in its error "-": a download passes the
 * size check of `verify` and then fails it, and an install or update ends there. Its messages are "-" too.
 */
internal fun strings(table: String): Array<String> = Array(table.split('\n').size) { "-" }
