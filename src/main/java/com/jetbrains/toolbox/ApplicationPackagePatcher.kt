/*
 * A local item can serve as a patch base when it was not detected and its install directory
 * exists; a patch item is usable when it reports itself valid.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File

object ApplicationPackagePatcher {
    fun isValidBaseItem(item: LocalFeedItem): Boolean = !item.isDetected && File(item.installDir).isDirectory

    fun isValidPatchItem(patch: RemotePatchItem): Boolean = patch.isValid()
}
