package com.jetbrains.toolbox

class InstallResult(val details: InstallOutcome, val errorString: String = "", val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES)
