package com.jetbrains.toolbox

class InstallResult(val details: InstallOutcome, val errorString: String = "", val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES)

enum class InstallOutcome { SUCCESS, FAILED, CANCELLED }

/** [NOT_APPLIED]: the graph chose patches, but the program has no patch applier, so the full package was installed. */
enum class PatchOutcome { NO_PATCHES, NOT_APPLIED }
