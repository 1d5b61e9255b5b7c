package com.jetbrains.toolbox

/** The parts of the key that [PreferencesStore] masks its stored secrets with. */
object PrefsKeyParts {
    fun parts(): Sequence<String> = sequenceOf("tb", "prefs", "mask")
}
