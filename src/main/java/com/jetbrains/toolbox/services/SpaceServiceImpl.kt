/*
 * Publishes the provider's Space accounts as a sorted, eagerly shared list of service instances,
 * and passes connect and disconnect requests to the account provider. Each account change is
 * mapped into a StateFlow held in this object's own coroutine scope. Connecting verifies the
 * instance URL before any login starts. The base-class name and fusId come from a table in the
 * companion object, decoded once on first access.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.coroutines.CoroutineContext

internal class SpaceServiceImpl(
    private val accountProvider: SpaceAccountProvider,
    private val spaceInstanceVerifier: SpaceInstanceVerifier,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
) : ServiceImpl<SpaceServiceInstance>(STRINGS[1], true), SpaceService {

    /**
     * With eager sharing and an empty initial value, readers see an empty list until the provider
     * first emits, and each emission is re-sorted by instance URL.
     */
    override val serviceInstances = accountProvider.accounts
        .map { accounts -> accounts.map { SpaceServiceInstance(it, this) }.sortedBy { it.instanceUrl } }
        .stateIn(this, SharingStarted.Eagerly, emptyList())

    override val fusId: String = STRINGS[4]

    override val requiresLogin: Boolean
        get() = true

    override suspend fun connect(config: ServiceConfig) {
        // Other config types are ignored without an error.
        if (config !is SpaceServiceConfig) return

        // Login uses the URL that verification returns; if verification throws, no login is
        // started.
        val instanceUrl = spaceInstanceVerifier.verify(config.instanceUrl)
        accountProvider.initiateLogin(instanceUrl)
    }

    override suspend fun disconnect(instanceId: String) {
        accountProvider.logout(instanceId)
    }

    companion object {
        // Encoded string data; within a segment every entry after the first is prefixed by its length.
        private const val FIRST_SEGMENT = "3\u0005\"\u0006+\u0011x\u00013\u00013"
        private const val SECOND_SEGMENT = "\u0008,\u0001;R\u0001\u0019"

        private val STRINGS: Array<String> = decodeTable()

        private fun decodeTable(): Array<String> {
            // Six slots match what the segments yield, four from the first and two from the
            // second, filled in segment order.
            val table = Array(6) { "" }
            var count = 0
            val segments = listOf(
                Triple(FIRST_SEGMENT, 1, 73),
                Triple(SECOND_SEGMENT, 5, 99)
            )
            for ((data, firstLength, key) in segments) {
                var entryLength = firstLength
                var index = 0
                while (true) {
                    table[count++] = decode(key, toChars(data.substring(index, index + entryLength)))
                    index += entryLength
                    if (index >= data.length) break
                    // Each character after an entry gives the length of the next entry.
                    entryLength = data[index].code
                    index++
                }
            }
            return table
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character entry gets an extra XOR with 0x4f before the main decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is combined with the segment key, so
                // position 0 under key 73 uses 73 xor 24 = 81.
                val mask = when (i % 7) {
                    0 -> 24
                    1 -> 63
                    2 -> 3
                    3 -> 59
                    4 -> 84
                    5 -> 109
                    else -> 79
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
