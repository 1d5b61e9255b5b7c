package com.jetbrains.toolbox

/** Updates of the program itself. */
class UpdateManagerImpl {
    companion object {
        /** The feed's type for the program's own builds. */
        private const val SELF_APPLICATION_TYPE = "Toolbox"

        fun isSelf(applicationType: String): Boolean = applicationType == SELF_APPLICATION_TYPE
    }
}
