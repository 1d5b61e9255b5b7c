/*
 * Fills the shell-scripts section of a tool settings model from the settings manager's links
 * folder and the resolver's default and effective script names, while applying the section back
 * does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(
    private val settingsManager: SettingsManagerImpl,
    private val resolver: OSShellLaunchersScriptNameResolver,
) : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val shellScriptsFolder = settingsManager.getShellLinksFolderOrDefault()
        // Custom scripts are offered only for installed items that have an IntelliJ platform, and
        // opening the folder needs a non-null folder.
        model.shellScripts = ShellScriptsModel(
            createCustomScriptSupported = item.isInstalled && item.feedItem.intelliJPlatform != null,
            openShellScriptsFolderSupported = shellScriptsFolder != null,
            shellScriptsFolder = shellScriptsFolder,
            shellScriptNameByDefault = resolver.resolveDefaultItemPath(item),
            shellScriptName = resolver.resolveItemPath(item)
        )
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        /* no-op */
    }
}
