package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import kotlin.io.copyTo
import kotlin.io.deleteRecursively

class ApplicationPackageExtractor(
    private val item: RemoteFeedItem,
    private val sourceFile: File,
    private val targetDir: File,
) {
    private val myNativeTargetDir = targetDir.canonicalPath
    private val myNativeSourcePath = sourceFile.canonicalPath

    fun extract() {
        Logger.debug(decodedStrings[31] + myNativeSourcePath + decodedStrings[62] + myNativeTargetDir)

        if (!targetDir.exists()) {
            errorResult(decodedStrings[4] + myNativeTargetDir + decodedStrings[57])
        }
        if (!sourceFile.exists()) {
            errorResult(decodedStrings[25] + (sourceFile.name) + decodedStrings[49])
        }
        val byType = item.`package`.type
        when (byType) {
            ApplicationPackageType.TarGz -> targz_execute()
            ApplicationPackageType.Zip -> zip_execute()
            ApplicationPackageType.Nsis -> nsis_extract_execute()
            ApplicationPackageType.Dmg -> dmg_execute()
            ApplicationPackageType.AppImage -> {
                val targetPath = copyExecutable_execute()
                val targetFile = File(targetPath)
                if (!targetFile.setExecutable(true, true)) {
                    errorResult(decodedStrings[43] + targetFile.name)
                }

                val targetAppImageFile = File(targetFile.parent, item.`package`.command)
                if (!targetFile.renameTo(targetAppImageFile)) {
                    errorResult(decodedStrings[34] + (targetFile.name) + decodedStrings[46] + targetAppImageFile)
                }
            }

            ApplicationPackageType.Run,
            ApplicationPackageType.Copy -> {
                copyExecutable_execute()
            }

            else -> {
                errorResult(decodedStrings[33] + byType)
            }
        }
    }

    fun stripDirectories() {
        val stripDirCount = item.`package`.stripDirectories
        if (stripDirCount > 0) {
            for (i in 0..<stripDirCount) {
                for (entry in targetDir.listFiles() ?: return) {
                    if (entry.isDirectory) {
                        for (child in entry.listFiles() ?: return) {
                            moveFile(child, targetDir / child.name)
                        }
                        if (!entry.deleteRecursively()) {
                            Logger.error(decodedStrings[21] + entry)
                        }
                    } else {
                        moveFile(entry, targetDir)
                    }
                }
            }
        }
    }

    fun dmg_execute() {
        if (!OS.isMac()) {
            errorResult(decodedStrings[64])
        }

        val hdiUtil = StandardPaths.findExecutable(decodedStrings[13]) ?: File(decodedStrings[0])
        val mountPoint = Files.createTempDirectory(decodedStrings[45]).toFile()
        try {
            Logger.info(decodedStrings[55] + mountPoint.canonicalPath)

            // best-effort unmount before attaching; failures are ignored
            try {
                dmg_unmount(hdiUtil, mountPoint)
            } catch (ignored: Throwable) {
            }

            val mountErrorPrefix = decodedStrings[23]
            try {
                executeProcess(
                    hdiUtil, listOf(
                        decodedStrings[26],
                        decodedStrings[15],
                        decodedStrings[2],
                        decodedStrings[3],
                        decodedStrings[27],
                        decodedStrings[50],
                        decodedStrings[38],
                        mountPoint.canonicalPath,
                        myNativeSourcePath
                    )
                )
            } catch (e: Throwable) {
                errorResult(mountErrorPrefix + decodedStrings[16] + e.message, e)
            }

            dmg_executeWithMount(mountPoint)
        } finally {
            dmg_unmount(hdiUtil, mountPoint)
            mountPoint.delete()
        }
    }

    fun dmg_executeWithMount(mountedDir: File) {
        val dmgAppBundle = getMacAppUnderDirectory(mountedDir)
        val copyTool = StandardPaths.findExecutable(decodedStrings[53]) ?: File(decodedStrings[20])
        val copyErrorPrefix = decodedStrings[52]
        try {
            executeProcess(
                copyTool, listOf(
                    decodedStrings[58],
                    dmgAppBundle.absolutePath,
                    myNativeTargetDir
                )
            )
        } catch (e: Throwable) {
            errorResult(copyErrorPrefix + decodedStrings[39] + e.message, e)
        }
    }

    fun dmg_unmount(hdiUtil: File, dir: File) {
        executeProcess(
            hdiUtil, listOf(
                decodedStrings[5],
                decodedStrings[59],
                dir.canonicalPath
            )
        )
    }

    fun targz_execute() {
        if (OS.isWindows()) {
            targz_execute_win32()
        } else {
            targz_execute_unix()
        }
    }

    fun targz_execute_win32() {
        val sevenZip = locate_7z_win32()
        val tmp = Files.createTempDirectory(decodedStrings[56]).toFile()
        try {
            executeProcess(
                sevenZip, listOf(
                    "",
                    decodedStrings[40],
                    decodedStrings[6] + tmp.canonicalPath,
                    myNativeSourcePath
                )
            )

            val extracted = tmp.list()
            if (extracted.size != 1) {
                errorResult(decodedStrings[14] + tmp.list()?.joinToString(decodedStrings[28]))
            }
            val extractedDirectory = tmp / extracted.first()

            executeProcess(
                sevenZip, listOf(
                    "",
                    decodedStrings[10],
                    decodedStrings[17] + (myNativeTargetDir),
                    extractedDirectory.absolutePath
                )
            )
        } finally {
            tmp.deleteRecursively()
        }
    }

    fun targz_execute_unix() {
        val tarArgs =
            mutableListOf(
                decodedStrings[37],
                myNativeSourcePath,
                decodedStrings[42],
                myNativeTargetDir
            )

        val stripDirCount = item.`package`.stripDirectories
        if (stripDirCount > 0) {
            tarArgs += decodedStrings[11] + stripDirCount
        }

        executeProcess(
            StandardPaths.findExecutable(decodedStrings[19])!!,
            tarArgs
        )
    }

    fun zip_execute() {
        if (OS.isWindows()) {
            sevenzip_execute_win32()
        } else {
            zip_execute_unix()
        }
        stripDirectories()
    }

    fun sevenzip_execute_win32() {
        executeProcess(
            locate_7z_win32(), listOf(
                "",
                decodedStrings[10],
                decodedStrings[17] + myNativeTargetDir,
                myNativeSourcePath
            )
        )
    }

    fun zip_execute_unix() {
        val unzipArgs =
            listOf(myNativeSourcePath, decodedStrings[7], myNativeTargetDir)
        if (OS.isLinux()) {
            File(StandardPaths.getApplicationDir(), decodedStrings[41]).let { if (it.exists()) return executeProcess(it, unzipArgs) }
        }

        executeProcess(
            StandardPaths.findExecutable(decodedStrings[36])!!,
            unzipArgs
        )
    }

    fun nsis_extract_execute() {
        if (!OS.isWindows()) {
            errorResult(decodedStrings[29])
        }

        sevenzip_execute_win32()
        val leftoverDir = targetDir / decodedStrings[47]
        if (leftoverDir.exists()) {
            removeDirectoryRecursive(leftoverDir)
        }
        stripDirectories()
    }

    fun copyExecutable_execute(): String {
        val targetFile = targetDir / ("${item.applicationType}${item.build}" + if (OS.isWindows()) decodedStrings[35] else "")
        Logger.debug(decodedStrings[8] + targetFile)

        try {
            sourceFile.copyTo(targetFile)
        } catch (ex: Throwable) {
            errorResult(decodedStrings[9] + targetFile)
        }

        return targetFile.absolutePath
    }

    companion object {
        // String tables are kept packed and xor-encoded; they are decoded once on class load.
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> = arrayOfNulls<String>(66).also { table ->
            val next = decodeTable(table, 0, "", '\u0010'.code, 115, 0x67, ::outerMask)
            decodeTable(table, next, "", '&'.code, 52, 0x67, ::outerMask)
        } as Array<String>

        @Suppress("UNCHECKED_CAST")
        private val companionStrings: Array<String> = arrayOfNulls<String>(11).also { table ->
            val next = decodeTable(table, 0, "", '\u0002'.code, 62, 0x3d, ::companionMask)
            decodeTable(table, next, "", '\u0002'.code, 45, 0x3d, ::companionMask)
        } as Array<String>

        private fun executeProcess(path: File, arguments: List<String>) {
            Processes.executeProcessAndWait(path, arguments)
        }

        private fun locate_7z_win32(): File {
            File(StandardPaths.getApplicationDir(), companionStrings[7]).let { if (it.exists()) return it }
            File(System.getProperty(companionStrings[2]), companionStrings[1]).let { if (it.exists()) return it }
            errorResult(companionStrings[3])
        }

        fun extractZip(sourceFile: File, targetDir: File) {
            if (OS.isWindows()) {
                val sevenZip = locate_7z_win32()
                executeProcess(
                    sevenZip, listOf(
                        "",
                        companionStrings[10],
                        companionStrings[0] + (targetDir.canonicalPath),
                        sourceFile.canonicalPath
                    )
                )
            } else {
                val unzipArgs =
                    listOf(sourceFile.canonicalPath, companionStrings[9], targetDir.canonicalPath)

                if (OS.isLinux()) {
                    File(StandardPaths.getApplicationDir(), companionStrings[4]).let { if (it.exists()) return executeProcess(it, unzipArgs) }
                }

                executeProcess(
                    StandardPaths.findExecutable(companionStrings[6])!!,
                    unzipArgs
                )
            }
        }
    }
}

// Splits a packed table into chunks (each following chunk is prefixed by its length character),
// decodes every chunk into the table starting at [start] and returns the next free index.
private fun decodeTable(
    table: Array<String?>,
    start: Int,
    packed: String,
    firstLength: Int,
    key: Int,
    singleCharMask: Int,
    positionMask: (Int) -> Int,
): Int {
    var next = start
    var length = firstLength
    var index = 0
    while (true) {
        table[next++] = decodeString(key, decodeChars(packed.substring(index, index + length), singleCharMask), positionMask)
        index += length
        if (index >= packed.length) {
            return next
        }
        length = packed[index].code
        index++
    }
}

private fun decodeChars(chunk: String, singleCharMask: Int): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray, positionMask: (Int) -> Int): String {
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor positionMask(i))).toChar()
    }
    return String(chars).intern()
}

private fun outerMask(position: Int): Int = when (position % 7) {
    0 -> 17
    1 -> 14
    2 -> 18
    3 -> 98
    4 -> 122
    5 -> 22
    else -> 103
}

private fun companionMask(position: Int): Int = when (position % 7) {
    0 -> 63
    1 -> 100
    2 -> 55
    3 -> 48
    4 -> 100
    5 -> 73
    else -> 61
}
