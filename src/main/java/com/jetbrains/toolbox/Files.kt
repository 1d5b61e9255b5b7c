package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.TimeUnit

operator fun File.div(child: String): File = File(this, child)

val logsDirectory: File
    get() = (StandardPaths.appLocalDataLocationFile / "logs").apply { mkdirs() }

private val LOG_FILES_MAX_AGE_MS = TimeUnit.DAYS.toMillis(30)

/** Removes the log files and their zipped backups that have not been written for a month. */
fun cleanupLogsFolder(directory: File) {
    val oldest = System.currentTimeMillis() - LOG_FILES_MAX_AGE_MS
    directory.listFiles()?.filter { it.isFile && it.lastModified() < oldest }?.forEach {
        if (!it.delete()) Logger.warn("Cannot remove old log file $it")
    }
}

class ToolboxException(message: String, cause: Throwable? = null) : Exception(message, cause)

fun errorResult(message: String): Nothing = throw ToolboxException(message)

fun errorResult(message: String, cause: Throwable): Nothing = throw ToolboxException(message, cause)

fun errorResult(errors: List<Throwable>): Nothing =
    throw ToolboxException(errors.joinToString("; ") { it.message ?: it.toString() }, errors.firstOrNull()).apply {
        errors.drop(1).forEach(::addSuppressed)
    }
