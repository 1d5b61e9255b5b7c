/*
 * Serializable snapshot of the application model: four lists of local entries under separate keys,
 * and one list of remote entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import kotlinx.serialization.Serializable

@Serializable
data class ModelJson(
    val applications: List<ApplicationManagerModelLocalEntryModel>,
    val installedViaLink: List<ApplicationManagerModelLocalEntryModel>,
    val online: List<ApplicationManagerModelLocalEntryModel>,
    val detected: List<ApplicationManagerModelLocalEntryModel>,
    val remote: List<ApplicationManagerModelRemoteEntryModel>,
)
