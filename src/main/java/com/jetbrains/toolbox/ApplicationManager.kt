/*
 * Supplies a coroutine exception handler that logs uncaught failures with the coroutine's name, a
 * helper that reduces a progress id to its digits, and the interface for updating, uninstalling
 * and activating applications, which is itself a CoroutineScope so implementations provide the
 * context their work runs in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolOpenItem
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

val loggingCoroutineExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
    // Encoded message strings, decoded once when the handler is created
    private val decodedStrings: Array<String> = run {
        val ss = Array(3) { "" }
        var i = 0
        var s = "\$lN\u000F[h\u001E\u0007\$lN\u000F[h\u001E!\u0004lH\u000FXi\u00164f\u0000\u000BNn\u001F!vI\u0001X-\u0013?\"C\u0001Db\u000F%kN\u000B\u0016"
        var length = "\$lN\u000F[h\u001E\u0007\$lN\u000F[h\u001E!\u0004lH\u000FXi\u00164f\u0000\u000BNn\u001F!vI\u0001X-\u0013?\"C\u0001Db\u000F%kN\u000B\u0016".length
        var c = 7
        var i1 = -1
        while (true) {
            i1++
            val s1 = decodeString(5, decodeChars(s.substring(i1, i1 + c)))
            ss[i++] = s1
            i1 += c
            if (i1 >= length) break
            c = s[i1].code
        }
        ss
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val coroutineName = context[CoroutineName]
        // Uses the first stored string when the context carries no CoroutineName.
        val name = if (coroutineName == null) decodedStrings[0] else coroutineName.name ?: decodedStrings[1]
        Logger.error(exception, decodedStrings[2] + name)
    }

    private fun decodeChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x7f).toChar()
        }
        return cs
    }

    // XORs each char with i and a key picked by its position modulo 7, so position 8 uses key 7.
    private fun decodeString(i: Int, cs: CharArray): String {
        var i2 = 0
        while (i2 < cs.size) {
            val c = cs[i2]
            val i7 = when (i2 % 7) {
                0 -> 84
                1 -> 7
                2 -> 37
                3 -> 107
                4 -> 51
                5 -> 8
                else -> 127
            }
            cs[i2] = (c.code xor (i xor i7)).toChar()
            i2++
        }
        return String(cs).intern()
    }
}

/**
 * Keeps only the digits, so an id like "task-42a7" becomes "427", and an id without digits gives
 * an empty string.
 */
fun ActionProgress.idForFUS(): String {
    return this.id.filter { it.isDigit() }
}

interface ApplicationManager : CoroutineScope {
    suspend fun updateApplication(applicationType: String, channelId: String)

    suspend fun uninstallApplication(applicationType: String, channelId: String)

    suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?)
}
