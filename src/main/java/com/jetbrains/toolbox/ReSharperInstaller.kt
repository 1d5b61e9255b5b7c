package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

object ReSharperInstaller {
    fun getOpenFeedItems(detected: List<LocalFeedItem>, entry: ApplicationManagerModelLocalEntry): List<LocalFeedItem> {
        if (entry.rootItem.resharper == null) return emptyList()
        return detected.filter { VisualStudio.isVisualStudioApplicationType(it.applicationType) }
    }
}
