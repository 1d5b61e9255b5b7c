/*
 * Gives one tool's settings the custom names already used by the other local entries, read from
 * the shared model holder at call time; applying the section changes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.CustomNamesModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/**
 * Fills the settings model with the non-empty custom names of the other installed tools.
 */
class CustomNameSettingsModelSectionProvider(private val modelHolder: ApplicationManagerModelHolder) : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        // Entries with the same install directory as the item are dropped, so the item's own name
        // is left out; names that are empty strings are skipped after mapping.
        model.customNames = CustomNamesModel(
            modelHolder.model.value.localEntries
                    .filter { localEntry: ApplicationManagerModelLocalEntry ->
                        !localEntry.getLocalItem().isEqualByInstallDir(item)
                    }
                    .map { localEntry ->
                        localEntry.getCustomName()
                    }
                    .filter { it.isNotEmpty() }
        )
    }

    /**
     * Leaves both the item and the model unchanged.
     */
    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    }
}
