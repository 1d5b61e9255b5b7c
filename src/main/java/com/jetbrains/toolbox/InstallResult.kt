package com.jetbrains.toolbox

class InstallResult(val details: InstallOutcome, val errorString: String = "", val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES)

/** How an install or update ended. */
enum class InstallOutcome { SUCCESS, FAILED, CANCELLED }

/**
 * Whether an update went by patch: the feed had none for the installed builds ([NO_PATCHES]), or the graph chose
 * patches that were not applied because the program has no patch applier, so the full package was installed
 * ([NOT_APPLIED]).
 */
enum class PatchOutcome { NO_PATCHES, NOT_APPLIED }
