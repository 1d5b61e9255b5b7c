/*
 * Acts as a per-line output callback that sets the shared flag once any line contains a wanted
 * string.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

class GrepCommandOutputCheck(val result: Ref.BooleanRef, val strings: List<String>) :
    (String) -> Unit {

    override fun invoke(s: String) {
        // Once the flag is true, later lines are skipped and it is never reset.
        if (!result.element) {
            if (strings.any { s.contains(it) }) {
                result.element = true
            }
        }
    }
}
