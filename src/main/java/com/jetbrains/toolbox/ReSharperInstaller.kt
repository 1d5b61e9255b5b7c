package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

/** A tool that works inside Visual Studio opens projects with the Visual Studio instances found on this machine. */
object ReSharperInstaller {
    fun getOpenFeedItems(detected: List<LocalFeedItem>, entry: ApplicationManagerModelLocalEntry): List<LocalFeedItem> {
        if (entry.rootItem.resharper == null) return emptyList()
        return detected.filter { VisualStudio.isVisualStudioApplicationType(it.applicationType) }
    }
}
