/*
 * Collects small file-system and error helpers that the rest of the program calls directly; they
 * share no state. Failures are reported by throwing ToolboxException through errorResult rather
 * than by returning codes, and moving falls back to copy-and-delete when an atomic move fails.
 * Paths are checked against a root in canonical form, and names and paths are sanitized or
 * expanded before use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.DirectoryInfo
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.concurrent.TimeUnit

operator fun File.div(child: String): File = File(this, child)

/**
 * Each read creates the logs folder if it does not exist.
 */
val logsDirectory: File
    get() = (StandardPaths.appLocalDataLocationFile / "logs").apply { mkdirs() }

private val LOG_FILES_MAX_AGE_MS = TimeUnit.DAYS.toMillis(30)

/**
 * Deletes only plain files older than 30 days; subfolders stay.
 */
fun cleanupLogsFolder(directory: File) {
    val oldest = System.currentTimeMillis() - LOG_FILES_MAX_AGE_MS
    directory.listFiles()?.filter { it.isFile && it.lastModified() < oldest }?.forEach {
        if (!it.delete()) Logger.warn("Cannot remove old log file $it")
    }
}

class ToolboxException(message: String, cause: Throwable? = null) : Exception(message, cause)

fun errorResult(message: String): Nothing = throw ToolboxException(message)

fun errorResult(message: String, cause: Throwable): Nothing = throw ToolboxException(message, cause)

/**
 * Joins all the messages with "; ", makes the first error the cause and attaches the rest as
 * suppressed. An empty list gives an empty message and no cause.
 */
fun errorResult(errors: List<Throwable>): Nothing =
    throw ToolboxException(errors.joinToString("; ") { it.message ?: it.toString() }, errors.firstOrNull()).apply {
        errors.drop(1).forEach(::addSuppressed)
    }

/**
 * Only whole path components match home. With home /home/me, /home/me/a becomes ~/a, while
 * /home/meg stays as it is.
 */
fun getPresentablePath(path: String): String {
    val home = StandardPaths.home.absolutePath
    return if (path == home || path.startsWith(home + File.separator)) "~" + path.substring(home.length) else path
}

fun humanFileSize(bytes: Long): String = bytes.humanFileSize(1)

/**
 * Divides by 1024 until the value is under 1024 or the unit reaches E. For example, 1536 with one
 * decimal gives 1.5 KB. Values under 1024 are printed whole in bytes. String.format uses the
 * default locale, so the decimal separator can be a comma.
 */
fun Long.humanFileSize(decimals: Int): String {
    if (this < 1024) return "$this B"
    val units = "KMGTPE"
    var value = toDouble()
    var unit = -1
    while (value >= 1024 && unit < units.length - 1) {
        value /= 1024
        unit++
    }
    return String.format("%.${decimals}f %sB", value, units[unit])
}

fun getDirectoryInfo(dir: File): DirectoryInfo {
    var size = 0L
    var count = 0
    var lastModified = 0L
    // Directories reached through a symbolic link are not entered, except dir itself, so linked
    // trees add nothing to the size or count.
    dir.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) || it == dir }.forEach {
        lastModified = maxOf(lastModified, it.lastModified())
        if (it.isFile) {
            size += it.length()
            count++
        }
    }
    // lastModified is the newest time seen in the walk, and usableSpace is that of the volume
    // holding dir.
    return DirectoryInfo(size, count, dir.usableSpace, Instant.ofEpochMilli(lastModified))
}

/**
 * Tries an atomic rename first. Only an IOException leads to the copy fallback, and with allowCopy
 * false it throws instead.
 */
fun moveFile(from: File, to: File, allowCopy: Boolean = true) {
    try {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE)
    } catch (e: IOException) {
        if (!allowCopy) errorResult("Cannot move $from to $to", e)
        copyRecursively(from, to)
        removeDirectoryRecursive(from)
    }
}

fun copyRecursively(from: File, to: File) {
    if (!from.copyRecursively(to)) errorResult("Cannot copy $from to $to")
}

fun removeDirectoryRecursive(dir: File) {
    // The walk does not follow links, so a symbolic link passed as dir is deleted as a file, even
    // a dangling one, without touching its target.
    if (!dir.exists() && !Files.isSymbolicLink(dir.toPath())) return
    Files.walkFileTree(dir.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            Files.delete(file)
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(directory: Path, exc: IOException?): FileVisitResult {
            // An error raised while listing the directory is rethrown, which stops the walk.
            if (exc != null) throw exc
            Files.delete(directory)
            return FileVisitResult.CONTINUE
        }
    })
}

fun getMacAppUnderDirectory(dir: File): File {
    val apps = dir.listFiles { f -> f.isDirectory && f.name.endsWith(".app") } ?: emptyArray()
    // Exactly one .app directory must exist; zero or several both throw with the number found.
    return apps.singleOrNull() ?: errorResult("Expected one application bundle in $dir, found ${apps.size}")
}

fun getPathUnderRootDirectory(root: File, relative: String): File {
    val rootFile = root.canonicalFile
    val file = File(rootFile, relative).canonicalFile
    // Canonical forms resolve .. and links, so ../x is rejected as escaping the root, as are blank
    // and absolute paths. File.startsWith compares whole path components.
    if (relative.isBlank() || File(relative).isAbsolute || !file.startsWith(rootFile)) {
        errorResult("The path $relative is not under $root")
    }
    return file
}

/**
 * Reads keys only inside the [Desktop Entry] group and skips comments and lines without =. The
 * first value of a repeated key wins: Name=A followed by Name=B gives A.
 */
fun File.parseDesktopFile(): Map<String, String> {
    val result = mutableMapOf<String, String>()
    var inEntry = false
    for (line in readLines()) {
        val text = line.trim()
        when {
            text.startsWith("[") -> inEntry = text == "[Desktop Entry]"
            inEntry && !text.startsWith("#") && text.contains('=') ->
                result.putIfAbsent(text.substringBefore('=').trim(), text.substringAfter('=').trim())
        }
    }
    return result
}

/**
 * Replaces slashes, colons, wildcards, quotes, angle brackets, pipes and control characters with
 * underscores, trims the result, then cuts it to 64 characters. For example, a:b/c gives a_b_c.
 */
fun replaceRestrictedCharsAndTruncate(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_").trim().take(64)

/**
 * Blank names, . and .. are refused, slash and NUL are refused everywhere, and the
 * Windows-reserved characters are refused only on Windows.
 */
fun String.isAllowedFilename(): Boolean =
    isNotBlank() && this != "." && this != ".." && none { it == '/' || it == '\u0000' || (OS.isWindows() && it in "\\:*?\"<>|") }

fun expandEnvironmentVariables(path: String): String {
    // On Windows %NAME% is expanded; elsewhere $NAME and ${NAME} are. An unset variable leaves its
    // text unchanged.
    val pattern = if (OS.isWindows()) Regex("%([^%]+)%") else Regex("\\$\\{?(\\w+)}?")
    val expanded = pattern.replace(path) { System.getenv(it.groupValues[1]) ?: it.value }
    // After the variables are expanded, a leading ~ on its own or before / becomes the home path;
    // for example, ~/bin becomes the home path followed by /bin, while ~user is left alone.
    return if (expanded == "~" || expanded.startsWith("~/")) StandardPaths.home.path + expanded.substring(1) else expanded
}
