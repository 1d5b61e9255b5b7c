/*
 * Keeps a settings record in a state flow, loaded from a JSON file at construction and written
 * back whole after changes. Construction reads the file through loadStorage and falls back to a
 * fresh record when reading or decoding fails. Unless installing, a coroutine then collects the
 * flow and calls saveStorage on each value it receives, so callers only update storage. License
 * acceptance is tracked as hex digests of the agreement HTML, computed with algorithm names taken
 * from the companion's decoded string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonxStorage
import com.jetbrains.toolbox.datamodel.toISOString
import com.jetbrains.toolbox.manager.Onboarding
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

class StorageManagerImpl(
    private val storageFile : File,
    isInstall : Boolean = false,
    suppressOnboarding : Boolean = false,
    override val coroutineContext : CoroutineContext = SupervisorJob() + Dispatchers.IO
) : StorageManager, CoroutineScope {
    private val parser : Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = false
    }

    /**
     * loadStorage runs here during property initialization, before the init block starts the
     * collector.
     */
    override val storage = MutableStateFlow(loadStorage(isInstall, suppressOnboarding))

    init {
        if (!isInstall) {
            // An IOException from a write is only logged, so collection continues; any other
            // throwable ends this coroutine.
            this.launch {
                storage.collect {
                    try {
                        saveStorage()
                    } catch (e: IOException) {
                        Logger.error(e)
                    }
                }
            }
        }

        // Backfills a missing first-run date with the storage folder's last-modified time; the
        // update emits a new value, which the collector above then saves.
        if (storage.value.firstRunDate == null && !isInstall) {
            storage.update {
                it.copy(
                    firstRunDate = Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString()
                )
            }
        }
    }

    private fun loadStorage(isInstall : Boolean, suppressOnboarding : Boolean) =
        try {
            val text = storageFile.readText()
            // An empty file takes the IOException path below, like a missing one, and so gets the
            // current time as its first-run date.
            if (text.isEmpty()) throw IOException()
            jsonxStorage.decodeFromString(Storage.serializer(), text)
        } catch (t : Throwable) {
            // suppressOnboarding selects a default-constructed Onboarding instead of
            // Onboarding.empty.
            val onboarding = if (suppressOnboarding) Onboarding() else Onboarding.empty

            // During install firstRunDate stays null; otherwise an IOException (missing,
            // unreadable or empty file) stamps the current time, while any other failure, such as
            // JSON that fails to decode, uses the parent folder's last-modified time.
            val storage = if (isInstall) Storage(
                firstRunDate = null,
                onboarding = onboarding,
            )
            else when (t) {
                is IOException -> Storage(
                    firstRunDate = Instant.now().toISOString(),
                    onboarding = onboarding,
                )

                else -> Storage(
                    firstRunDate = Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString(),
                    onboarding = onboarding,
                )
            }

            storage
        }

    fun checkLastStartedVersion() {
        // Snapshot builds never record their version, so the stored value only changes when a
        // non-snapshot build starts.
        if (storage.value.lastStartedVersion != Build.version && !Build.isSNAPSHOT) {
            storage.update {
                it.copy(lastStartedVersion = Build.version)
            }
        }
    }

    /**
     * Goes through parser, whose encodeDefaults keeps fields that hold default values in the
     * object.
     */
    fun getStorageObject() : JsonObject = parser.encodeToJsonElement(
        Storage.serializer(),
        storage.value
    ).jsonObject

    fun isLicenseAgreementAccepted(fullLicenseAgreementHtml : String) : Boolean {
        // The HTML is hashed as UTF-8 bytes, and the hex string toHex makes is compared with each
        // stored hash.
        val md = MessageDigest.getInstance(_strings[9])
        md.update(fullLicenseAgreementHtml.toByteArray())
        val hash = toHex(md.digest())
        return storage.value.acceptedLicenseAgreementHashes.any { it == hash }
    }

    fun setLicenseAgreementAccepted(fullLicenseAgreementHtml : String) {
        val md = MessageDigest.getInstance(_strings[5])
        md.update(fullLicenseAgreementHtml.toByteArray())
        val hash = toHex(md.digest())
        // Adds the hash to the stored collection; the new state value makes the collector write
        // the file.
        storage.update {
            it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + hash)
        }
    }

    internal fun saveStorage() {
        // On Windows the file attributes are reset to normal before writeText replaces the whole
        // content.
        if (OS.isWindows) Win32Integration.setFileAttributesNormal(storageFile)
        storageFile.writeText(parser.encodeToString(Storage.serializer(), storage.value))
    }

    companion object {
        private val _strings = buildStrings()

        // Splits two encoded blobs into length-prefixed chunks and decodes each one (first blob keyed with 66, second with 31)
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings() : Array<String> {
            // Eleven slots are filled across both blobs, and the final unchecked cast relies on no
            // slot being left null.
            val table = arrayOfNulls<String>(11)
            var index = 0
            var blob = "2\u00012\u00012\u00012\u00012\u0007HM\u000A\$B8p"
            var length = blob.length
            var chunkLength = 1
            var offset = -1
            var key = 66
            var secondBlob = false
            while (true) {
                // Skips the length character: the first chunk starts at index 0 with an implied
                // length of 1, and after that each chunk starts one past the character giving its
                // length.
                offset++
                table[index++] = xorDecode(key, toCharBuffer(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondBlob) break
                blob = "o\u0001o\u0001o\u0007\u0015\u0010Wy\u001Fe-\u0001o"
                length = blob.length
                chunkLength = 1
                offset = -1
                key = 31
                secondBlob = true
            }
            return table as Array<String>
        }

        /**
         * A chunk of only one character has that character XORed with 4 before the main decoding.
         */
        private fun toCharBuffer(s : String) = s.toCharArray().apply {
            if (size < 2) {
                this[0] = (first().code xor 4).toChar()
            }
        }

        /**
         * Each character is XORed with the key combined with a mask picked by its position modulo
         * 7, and the result is interned.
         */
        private fun xorDecode(i : Int, cs : CharArray) = buildString {
            repeat(cs.size) { index ->
                cs[index] = (cs[index].code xor (i xor when (index % 7) {
                    0 -> 0x59
                    1 -> 0x47
                    2 -> 0x09
                    3 -> 0x4B
                    4 -> 0x32
                    5 -> 0x4F
                    else -> 0x04
                })).toChar()
            }

            append(cs)
        }.intern()
    }
}
