/*
 * Pairs a leftover directory with optional directory info and the application it belongs to.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.util.DirectoryInfo
import java.io.File

data class LeftoverIDEDirectoryInfo(val directory: File, val directoryInfo: DirectoryInfo?, val application: Application) {
    companion object {
        data class Application(val applicationType: String, val displayName: String) {
            companion object {
                /**
                 * displayName is taken from the major version name, not the product name.
                 */
                fun toApplication(item: RemoteFeedItem): Application = Application(item.applicationType, item.majorVersion.name)

                /**
                 * Sorts by application type, then by display name.
                 */
                val COMPARATOR: Comparator<Application> = compareBy<Application> { it.applicationType }.thenBy { it.displayName }
            }
        }
    }
}
