/*
 * Derives file locations for IntelliJ-based installations: the VM options file and plugins
 * directory beside an application directory, the config directory read from that VM options file,
 * and a data folder shared by config and system paths. All constant strings come from a table
 * filled once at load time by decodeChunks, and every constant and helper reads from that table.
 */
package com.jetbrains.toolbox

import java.io.File

// Packed string table: each blob is a run of length-prefixed chunks, XOR-masked with a per-blob key.
private val strings: Array<String> = ArrayList<String>(22).also {
    decodeChunks("N\u0002\u001FL\u000C`<4g;-]]\u001E\u001E5&\u0001A\u0001N\u0001N\u000AM\u001D\u0017&>-Hq\u0015\u0009\u0008\u0007\u0008\u001D2,(RZ\u000Bv.<\u0018\u0004\u0011h`7?\u0014\u0001N\u0001N", 1, 118, it)
    decodeChunks("t}o[HF&5eq\u0006)rq@]_\u000F(nqQLf \u001EndUM^;)\u0003\u0013OG\u00069dlRQU\u0001=\u000C>jvUt],;\u007Fk[V\u0001=\u00163og\u001AV]a*gc@^]=7%wD\\S;?\u0003\"fz\u0001=", 10, 5, it)
}.toTypedArray()

private val ide_no_platform_update_property = strings[19]

@JvmField
val settings_intellij_platform = strings[2]
@JvmField
val model_reset_to_defaults = strings[13]
@JvmField
val model_xmx = strings[20]
@JvmField
val model_default_xmx = strings[6]
@JvmField
val model_data_location = strings[17]

/**
 * The middle part is added only on Windows, so the resulting name differs by platform.
 */
val env_idea_vmoptions_file = strings[14] + (if (OS.isWindows) strings[1] else "") + strings[8]

/**
 * The options are read, changed in memory by the callback, then written back to the same path; if
 * the callback throws, nothing is saved.
 */
fun editVmOptions(path: File, editor: (VmOptionsEditor) -> Unit) {
    val vmOptionsEditor = VmOptionsEditor.readVmOptions(path)
    editor(vmOptionsEditor)
    vmOptionsEditor.save(path)
}

fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
    fun normalizeVmOptionsPath(platformPath: String): String {
        return platformPath.trim()
            .replace(strings[3], "")
    }

    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) {
        return ""
    } else {
        val normalizedConfigs = normalizeVmOptionsPath(configPath)
        val normalizedSystem = normalizeVmOptionsPath(systemPath)
        val commonPrefix = normalizedConfigs.commonPrefixWith(normalizedSystem)

        // A shared folder is reported only when the config path is the common prefix plus one
        // fixed suffix and the system path is that prefix plus another; any other layout, or a
        // blank input, yields an empty string.
        return if (normalizedConfigs == commonPrefix + strings[15] &&
            normalizedSystem == commonPrefix + strings[12]
        ) {
            File(commonPrefix.trimEnd('/')).canonicalPath
        } else {
            ""
        }
    }
}

fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File {
    val itemDir = item.applicationDir
    val vmOptionsName = itemDir.name + strings[11]

    return itemDir.parentFile / vmOptionsName
}

val LiteLocalFeedItem.vmOptionsPath: File
    get() = getChannelVmOptionsPath(this)

val LiteLocalFeedItem.pluginsPath: File
    get() {
        val itemDir = applicationDir
        val pluginsDirName = itemDir.name + strings[7]

        return itemDir.parentFile / pluginsDirName
    }

val LiteLocalFeedItem.configPath: File?
    get() = IntelliJSettings.resolveIntellijConfigDirectory(this)

/**
 * Only the first chunk's length is passed in; for example, with firstLength 1 the first string is
 * blob[0], the next length is blob[1].code, and reading continues from index 2 until the blob is
 * used up.
 */
private fun decodeChunks(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
        out += blob.substring(start, start + length).toXorChars().decodeString(key)
        start += length
        if (start >= blob.length) return
        // the next chunk's length is stored in the char before it
        length = blob[start].code
        start++
    }
}

private fun String.toXorChars(): CharArray {
    val chars = toCharArray()
    // A chunk of a single char gets an extra XOR with 74 before the positional mask.
    if(chars.size<2)chars[0] = (chars[0].code xor 74).toChar()
    return chars
}

private fun CharArray.decodeString(key: Int): String {
    // The mask for each char is key XOR a value chosen by position modulo 7; for example, with key
    // 118 at index 8 (8 % 7 = 1), the char is XORed with 118 xor 14 = 120.
    for (i in indices) this[i] = (this[i].code xor (key xor (i % 7).let {
        when (it) {
            0 -> 95
            1 -> 14
            2 -> 7
            3 -> 49
            4 -> 61
            5 -> 55
            else -> 74
        }
    })).toChar()
    return String(this).intern()
}

object IntelliJSettings {
    /**
     * Returns the value of the first trimmed VM options line that fully matches a -D property
     * ending in .config.path; for example, "-Dfoo.config.path=/x" gives File("/x"). If no line
     * matches, the result is null.
     */
    fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): File? =
        VmOptionsEditor.readVmOptions(item.vmOptionsPath).lines.firstNotNullOfOrNull {
            Regex("-D\\S*\\.config\\.path=(.+)").matchEntire(it.trim())?.groupValues?.get(1)
        }?.let(::File)
}
