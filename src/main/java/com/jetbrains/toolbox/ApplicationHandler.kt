package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File

abstract class ApplicationHandler {

    abstract val name: String

    open suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {}

    open suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {}

    open suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {}

    open suspend fun onApplicationUninstalled(item: LocalFeedItem) {}

    open suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) {}

    open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {}

    open fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        return step
    }

    open fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep.Command {
        return command
    }

    open fun cleanupInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ) {}

    open fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {}

    companion object {
        /** A guard the messages bundles call; it does nothing. */
        @JvmStatic
        fun onGuard(marker: String) {}

        /** A guard the keychain reads; there are no handlers to give, so it answers null. */
        @JvmStatic
        fun currentHandlers(): Array<ApplicationHandler?>? = null

        /** A guard the keychain calls once the handlers above exist; it does nothing. */
        @JvmStatic
        fun handle(marker: String) {}

        /** Guards of the feed locations: no marker is ever set, so they give null and do nothing. */
        @JvmStatic
        fun getMarker(): Any? = null

        @JvmStatic
        fun setMarker(marker: String) {}

        /** A guard of the Datalore service: null, so nothing is set. */
        @JvmStatic
        fun flowMarker(): Any? = null
    }
}
