package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File

/** Which builds a patch can start from and which patches can be applied. */
object ApplicationPackagePatcher {
    /** An installed build whose directory is there; a detected tool is not patched. */
    fun isValidBaseItem(item: LocalFeedItem): Boolean = !item.isDetected && File(item.installDir).isDirectory

    fun isValidPatchItem(patch: RemotePatchItem): Boolean = patch.isValid()
}
