/*
 * Unpacks or installs a downloaded application package from sourceFile into targetDir, choosing
 * the method from the feed item's package type. extract checks that both paths exist, then
 * dispatches to a per-format routine that runs an external tool through executeProcess: 7-Zip on
 * Windows, tar or unzip tools elsewhere, a disk-image tool plus a copy tool on macOS, or a plain
 * file copy. The zip and NSIS routines then call stripDirectories, which flattens targetDir in
 * place, while the Unix tar routine passes the strip count to its tool instead. All messages, tool
 * names and arguments come from string tables decoded once when the companion loads, by the
 * private helpers at the end.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

/**
 * Holds one extraction job; item, source and target are fixed at construction, so each package
 * needs its own instance.
 */
class ApplicationPackageExtractor(
    private val item: RemoteFeedItem,
    private val sourceFile: File,
    private val targetDir: File,
) {
    /**
     * Both paths are resolved once here; getCanonicalPath can throw IOException, so an
     * unresolvable path fails when the object is built rather than inside extract.
     */
    private val myNativeTargetDir = targetDir.canonicalPath
    private val myNativeSourcePath = sourceFile.canonicalPath

    /**
     * Runs the whole extraction for the item's package type. Each routine does its own
     * post-processing: only Zip and Nsis call stripDirectories, and TarGz applies the strip count
     * only on the Unix path.
     */
    fun extract() {
        Logger.debug(decodedStrings[31] + myNativeSourcePath + decodedStrings[62] + myNativeTargetDir)

        if (!targetDir.exists()) {
            errorResult(decodedStrings[4] + myNativeTargetDir + decodedStrings[57])
        }
        if (!sourceFile.exists()) {
            errorResult(decodedStrings[25] + (sourceFile.name) + decodedStrings[49])
        }
        val packageType = item.`package`.type
        when (packageType) {
            ApplicationPackageType.TarGz -> executeTarGz()
            ApplicationPackageType.Zip -> executeZip()
            ApplicationPackageType.Nsis -> executeNsisExtract()
            ApplicationPackageType.Dmg -> executeDmg()
            // The image is copied under a generated name, made executable for the owner only, then
            // renamed to the package's command inside targetDir; setExecutable runs before the
            // rename, so the permission travels with the file to its final name.
            ApplicationPackageType.AppImage -> {
                val targetPath = executeCopyExecutable()
                val targetFile = File(targetPath)
                if (!targetFile.setExecutable(true, true)) {
                    errorResult(decodedStrings[43] + targetFile.name)
                }

                val targetAppImageFile = File(targetFile.parent, item.`package`.command)
                if (!targetFile.renameTo(targetAppImageFile)) {
                    errorResult(decodedStrings[34] + (targetFile.name) + decodedStrings[46] + targetAppImageFile)
                }
            }

            // Run and Copy packages are copied unchanged; unlike AppImage they keep the generated
            // name and get no permission change.
            ApplicationPackageType.Run,
            ApplicationPackageType.Copy -> {
                executeCopyExecutable()
            }

            else -> {
                // Any other package type is reported through errorResult.
                errorResult(decodedStrings[33] + packageType)
            }
        }
    }

    /**
     * Flattens targetDir by the package's stripDirectories count; zero or negative does nothing.
     * Each pass moves the children of every top-level directory up into targetDir and deletes the
     * emptied directory, so with a count of 1 a tree app-1.0/bin/run becomes bin/run. If listFiles
     * returns null the whole method returns, keeping the passes already done.
     */
    fun stripDirectories() {
        val stripDirCount = item.`package`.stripDirectories
        if (stripDirCount > 0) {
            for (i in 0..<stripDirCount) {
                for (entry in targetDir.listFiles() ?: return) {
                    if (entry.isDirectory) {
                        for (child in entry.listFiles() ?: return) {
                            moveFile(child, targetDir / child.name)
                        }
                        // A failed delete is only logged, so the directory stays in targetDir
                        // without stopping extraction.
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

    /**
     * macOS only. Mounts the image on a fresh temporary directory, copies the app bundle out
     * through executeDmgWithMount, and unmounts in finally, so the unmount is attempted even when
     * the attach or the copy fails.
     */
    fun executeDmg() {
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
                // Attach failures are wrapped with the prefix and the original message and passed
                // to errorResult with the cause kept.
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

            executeDmgWithMount(mountPoint)
        } finally {
            // Unmount errors are swallowed so they cannot replace an exception thrown by the try
            // block; File.delete removes the mount directory only if it is empty.
            try {
                dmg_unmount(hdiUtil, mountPoint)
            } catch (ignored: Throwable) {
            }
            mountPoint.delete()
        }
    }

    /**
     * Finds the app bundle inside the mounted image via getMacAppUnderDirectory and copies it into
     * targetDir with a copy tool looked up on the search path, falling back to a fixed file from
     * the table.
     */
    fun executeDmgWithMount(mountedDir: File) {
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

    /**
     * Detaches whatever is mounted at dir; any failure propagates, and both calls in executeDmg
     * ignore it.
     */
    fun dmg_unmount(hdiUtil: File, dir: File) {
        executeProcess(
            hdiUtil, listOf(
                decodedStrings[5],
                decodedStrings[59],
                dir.canonicalPath
            )
        )
    }

    fun executeTarGz() {
        if (OS.isWindows()) {
            executeTarGzWin32()
        } else {
            executeTarGzUnix()
        }
    }

    /**
     * Two-pass 7-Zip extraction: the first pass writes into a temporary directory, which must hold
     * exactly one entry afterwards, and that entry is then extracted into targetDir. The temporary
     * directory is deleted in finally on success or failure. No strip count is applied on this
     * path.
     */
    fun executeTarGzWin32() {
        val sevenZip = locateSevenZipWin32()
        val tempDir = Files.createTempDirectory(decodedStrings[56]).toFile()
        try {
            executeProcess(
                sevenZip, listOf(
                    "x",
                    decodedStrings[40],
                    decodedStrings[6] + tempDir.canonicalPath,
                    myNativeSourcePath
                )
            )

            val extracted = tempDir.list()
            if (extracted.size != 1) {
                // Zero or several entries are reported, with their names joined by a table
                // separator.
                errorResult(decodedStrings[14] + tempDir.list()?.joinToString(decodedStrings[28]))
            }
            val extractedDirectory = tempDir / extracted.first()

            executeProcess(
                sevenZip, listOf(
                    "x",
                    decodedStrings[10],
                    decodedStrings[17] + (myNativeTargetDir),
                    extractedDirectory.absolutePath
                )
            )
        } finally {
            tempDir.deleteRecursively()
        }
    }

    /**
     * Passes the archive and target to an external tool found on the search path; the !! throws
     * NullPointerException if it is missing. A positive strip count is appended as one argument,
     * e.g. a count of 2 adds the table prefix followed by "2".
     */
    fun executeTarGzUnix() {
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

    /**
     * Extraction and stripDirectories run in this order on every platform, so the strip count
     * always applies to zip packages.
     */
    fun executeZip() {
        if (OS.isWindows()) {
            executeSevenZipWin32()
        } else {
            executeZipUnix()
        }
        stripDirectories()
    }

    fun executeSevenZipWin32() {
        executeProcess(
            locateSevenZipWin32(), listOf(
                "x",
                decodedStrings[10],
                decodedStrings[17] + myNativeTargetDir,
                myNativeSourcePath
            )
        )
    }

    /**
     * On Linux an executable bundled in the application directory takes priority, and the early
     * return skips the search-path lookup. Otherwise the tool must be on the search path or !!
     * throws.
     */
    fun executeZipUnix() {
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

    /**
     * Windows only. The installer is unpacked with 7-Zip like a zip, a fixed directory named in
     * the table is removed if present, and then the strip count is applied; the removal comes
     * first, so stripDirectories never lifts that directory's contents.
     */
    fun executeNsisExtract() {
        if (!OS.isWindows()) {
            errorResult(decodedStrings[29])
        }

        executeSevenZipWin32()
        val leftoverDir = targetDir / decodedStrings[47]
        if (leftoverDir.exists()) {
            removeDirectoryRecursive(leftoverDir)
        }
        stripDirectories()
    }

    /**
     * Copies sourceFile into targetDir under applicationType followed by build, plus a table
     * suffix on Windows, e.g. type X and build 123 give X123. copyTo does not overwrite by
     * default, so an existing file with that name fails and is reported. Returns the absolute path
     * of the copy.
     */
    fun executeCopyExecutable(): String {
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
            val next = decodeTable(table, 0, "M\u0008\u0012c&\u0007}\u000CR\u0009u`\u0010`\u000B\u0011\u0001(\u0009O\u0013\u000Es{\u000Ac\u0011\u0018\u000BO\u0013\u000Ep|\u0011{\u000D\u000D\u0004\u007F\u00116\u001C\u0013vl\u00114\u0006\u0014\u0013tj\u0011{\u0010\u0004A\u0006\u0006\u0018\u0015pj\u000D\u0002O\u0012\u0002O\u0019\u001A!\u0012\u0011h`\u000BsB\u0009\u0009t)\u0000l\u0007\u001E\u0014eh\u0007x\u0007]\u0015~)\u001E!\u001C\u000F\u007Ff\u00114\u0001\u0012\u0011h)\u0011|\u0007]\u0004il\u0006a\u0016\u001C\u0003}lE`\u000D]\u0002O\u0004\u0013OP\u0012e{\u000CdO\u001E\u000E|y\u000Az\u0007\u0013\u0015b4\u0001(\u0007\u000A\u0019\u0008d}\u000Cx3'\u0005\u0011tj\u0011q\u0006]\u000E\u007FlEq\u000C\u0009\u0013h)\u000CzB\u0009\u0009t)\u0010z\u0012\u001C\u0002zl\u00014\u0003\u000F\u0002y`\u0013qN]\u0007~|\u000BpX]\u0009O\u000F\u0004pm\u000Az\u000E\u0004\u0002X]\u0002O\u0012\u0001(\u0003\u0016\u001C\u0013\u0007M\u001F\u0008\u007F&\u0006d\u001C!\u001C\u000F\u007Ff\u00114\u0010\u0018\u000C~\u007F\u00004\u0016\u0015\u00041m\u000Cf\u0007\u001E\u0015~{\u001C4\u0001(\u001B!\u001C\u000F\u007Ff\u00114\u000F\u0012\u0014\u007F}E`\u000A\u0018Au`\u0016\u007FB\u0014\u000Cpn\u0000\u0001(\u000D2\u001C\u0002zh\u0002qB\u001B\u0008}lE\u0006\u0003\u0009\u0015pj\u000D\u0009O\u0013\u000Egl\u0017}\u0004\u0004\u0002N]-#\u0013A_Z,GB\u0014\u000Fb}\u0004x\u000E\u0018\u00131`\u00164\u0017\u0013\u0011pj\u000Eq\u0006]\u000E\u007F)2}\u000C\u0019\u000EfzE{\u000C\u0011\u0018\u0001(\u000A7\u0013\u0011pj\u000E}\u000C\u001AA\u0001(", '\u0010'.code, 115, 0x67, ::outerMask)
            // Continues filling at the index where the first chunk set stopped; the unchecked cast
            // assumes both calls together fill all 66 slots, since a slot left null would only
            // surface where that entry is used.
            decodeTable(table, next, "pTU#>R<WNC2nR2FQG1+\u0002'\\JCln\u000Ef[H8!VsW_H7#Gs\u0004\u000B_^3\u0005PT\\?>\u0004\u0008B\\0\u000B\u0008WI# V#JSH\"\u0002\u001F\u001A\u0002\u0008C\u0005PT\\?>\u0002\u0008y\u0018f[H8!VsH[M3nG+@YS\"/@?@\u0000\u0006\u0001o\u0009AWA{#M&KN\u0004\u0005NIv\u000B\u0001jj\u0003\u0009k\u001Dv~o\u0004\u0001o\u000F\u0005^I3=\u0002=JN\u000636K Q\u0006\u0008KS?+V\u0001o/f[H8!VsFUV/nV;@\u001AG&>N:F[R?!LsCHI;nV;@\u001AB?=IsLWG1+\u0002FJ\u0001o\u001BhUS8:K=B\u001AR>+\u00027LIMv'O2B_\u00067:\u0002\u000CQ[T14\u000F&KJG5%\u000F\u0005^I3=\u0002=JN\u000636K Q\u0002\u0008h\u0006\u0008\\I\$-G\u0001o\u0001o\u0006\u0005SH\"!\u0002\u0001o&d\u001AB?=IsLWG1+\u0002:V\u001AS8>C0N_Bv!LsH[E\u0019\u001D\u0002<KV_\u0001o", '\u001A'.code, 52, 0x67, ::outerMask)
        } as Array<String>

        /**
         * Second table with its own key and mask function, read only by the companion helpers.
         */
        @Suppress("UNCHECKED_CAST")
        private val companionStrings: Array<String> = arrayOfNulls<String>(11).also { table ->
            val next = decodeTable(table, 0, ",5\u00066 'k\"\u0012\u0008t)l|t\u0013js\u00126wSg*Wjrzga.Wen/gj\u0005t4sg*\u0001\u0011", '\u0002'.code, 62, 0x3d, ::companionMask)
            decodeTable(table, next, "g'`t9\u0006%34x1\u0001\u0001\u0002\u0002?-\u0002?0", '\u0005'.code, 45, 0x3d, ::companionMask)
        } as Array<String>

        /**
         * Single route to Processes.executeProcessAndWait, so every routine runs its tool and
         * waits for it.
         */
        private fun executeProcess(path: File, arguments: List<String>) {
            Processes.executeProcessAndWait(path, arguments)
        }

        /**
         * Returns the first 7-Zip candidate that exists: a file in the application directory, then
         * a file under the directory named by a system property. errorResult is the last statement
         * of a function declared to return File, so it cannot return normally.
         */
        private fun locateSevenZipWin32(): File {
            File(StandardPaths.getApplicationDir(), companionStrings[7]).let { if (it.exists()) return it }
            // If the property is unset, getProperty returns null and File(null, child) resolves to
            // the child name alone, relative to the working directory.
            File(System.getProperty(companionStrings[2]), companionStrings[1]).let { if (it.exists()) return it }
            errorResult(companionStrings[3])
        }

        /**
         * Static zip extraction for callers without a RemoteFeedItem: it picks its tool the same
         * way as executeZip, but its arguments come from the companion table and no directories
         * are stripped.
         */
        fun extractZip(sourceFile: File, targetDir: File) {
            if (OS.isWindows()) {
                val sevenZip = locateSevenZipWin32()
                executeProcess(
                    sevenZip, listOf(
                        "x",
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
        // The packed string must end exactly at a chunk boundary; a length char pointing past the
        // end makes substring throw.
        if (index >= packed.length) {
            return next
        }
        length = packed[index].code
        index++
    }
}

/**
 * Single-char chunks get an extra xor with singleCharMask before the positional pass; chunks must
 * be non-empty, because an empty one makes chars[0] throw.
 */
private fun decodeChars(chunk: String, singleCharMask: Int): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    return chars
}

/**
 * Each char is xored with key combined with the mask for its position, and the result is interned,
 * so equal table entries share one String instance.
 */
private fun decodeString(key: Int, chars: CharArray, positionMask: (Int) -> Int): String {
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor positionMask(i))).toChar()
    }
    return String(chars).intern()
}

/**
 * Repeats with period 7, so positions 0 and 7 get the same mask; position is never negative here
 * because it comes from array indices.
 */
private fun outerMask(position: Int): Int = when (position % 7) {
    0 -> 17
    1 -> 14
    2 -> 18
    3 -> 98
    4 -> 122
    5 -> 22
    else -> 103
}

/**
 * Same shape as outerMask with different values, used only for companionStrings.
 */
private fun companionMask(position: Int): Int = when (position % 7) {
    0 -> 63
    1 -> 100
    2 -> 55
    3 -> 48
    4 -> 100
    5 -> 73
    else -> 61
}
