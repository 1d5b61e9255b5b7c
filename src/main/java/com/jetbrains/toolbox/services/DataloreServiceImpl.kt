/*
 * Keeps track of whether the single Datalore instance is connected and exposes that instance as a
 * state flow. The connected flag is stored in the storage manager. The instance flow starts from
 * that stored flag, so a connection made before construction shows up again. connect sets the
 * flag, publishes a new instance and may open its URL; disconnect clears both. serviceInstances
 * turns the nullable instance into a list of zero or one element.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Implementation of the service for Datalore services.
 *
 * @property storageManager state storage which holds information about the connected state of the service
 * @property requiresLogin always false for this service
 * @property _instance the nullable service instance
 * @property serviceInstances the state flow of the current instance as a list, empty when disconnected
 */
class DataloreServiceImpl(val storageManager: StorageManager) : ServiceImpl<DataloreServiceInstance>(
    id = STRINGS[1]!!,
    allowsMultipleInstances = false
) {

    /**
     * Starts from the stored flag, so a service that was connected earlier has an instance as soon
     * as it is built.
     */
    private val _instance = MutableStateFlow(
        if (storageManager.storage.value.dataloreConnected) DataloreServiceInstance(this) else null
    )

    /**
     * Sharing starts eagerly in this service's own scope, so the list stays current even with no
     * collectors. It reads empty until the mapping first runs.
     */
    override val serviceInstances: StateFlow<List<DataloreServiceInstance>> =
        _instance.map { listOfNotNull(it) }.stateIn(this, SharingStarted.Eagerly, emptyList())

    init {
        if (ApplicationHandler.flowMarker() != null) {
            flowGuard = IntArray(4)
        }
    }

    override val requiresLogin: Boolean
        get() = false
    
        override suspend fun connect(config: ServiceConfig) {
        // Any other config type is ignored, and storage and the instance stay unchanged.
        if (config !is DataloreServiceConfig) return
        storageManager.storage.update { it.copy(dataloreConnected = true) }
        val newInstance = DataloreServiceInstance(this)
        // Setting the value replaces any earlier instance, so there is never more than one.
        _instance.value = newInstance
        config.osIntegrationManager?.openUrl(newInstance.instanceUrl) // open the instance webpage in the external browser
    }

    
        /**
         * instanceId is not read, so any call clears the only instance.
         */
        override suspend fun disconnect(instanceId: String) {
        storageManager.storage.update { it.copy(dataloreConnected = false) }
        _instance.value = null
    }

    companion object {
        // String table decoded when the class is loaded
        private val STRINGS: Array<String?> = run {
            val encoded = ":\u0009z0Ff\u0012M>\u007F,"
            val result = arrayOfNulls<String>(2)
            var count = 0
            var chunkLength = 1
            var pos = -1
            // Each pass decodes a chunk of chunkLength characters. The character right after that
            // chunk gives the next chunk's length, and the loop ends once pos passes the end of
            // the encoded string.
            while (true) {
                pos++
                result[count++] = decodeChars(82, maskChars(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) {
                    break
                }
                chunkLength = encoded[pos].code
            }
            result
        }

        private fun maskChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 3).toChar()
            }
            return cs
        }

        private fun decodeChars(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mix = when (i % 7) {
                    0 -> 70
                    1 -> 13
                    2 -> 96
                    3 -> 81
                    4 -> 34
                    5 -> 112
                    else -> 3
                }
                // The mix value follows the index modulo 7, so the pattern repeats every seven
                // characters.
                cs[i] = (cs[i].code xor (key xor mix)).toChar()
            }
            return String(cs).intern()
        }
    }

}
