/*
 * Implementations write a feed item's settings section into a model and apply that section through
 * a suspending call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

interface SettingsModelSectionProvider {
  fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)

  suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
}
