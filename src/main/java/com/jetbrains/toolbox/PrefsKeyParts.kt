/*
 * Supplies three fixed name parts, in order, as a sequence.
 */
package com.jetbrains.toolbox

object PrefsKeyParts {
    fun parts(): Sequence<String> = sequenceOf("tb", "prefs", "mask")
}
