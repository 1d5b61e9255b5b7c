package example

import com.jetbrains.toolbox.entry.ToolboxEntry

/**
 * Does the native launcher's part: starts the program with our own arguments, then passes on what the launcher
 * would, one line of standard input at a time: a `jetbrains://` URL, `second-instance: <message>`, or `open-window`.
 */
fun main(args: Array<String>) {
    val api = ToolboxEntry.startToolbox(args) ?: return
    if (api.shouldExitAfterInit()) return
    generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
        when {
            line.startsWith("jetbrains:") -> api.handleUrl(line)
            line.startsWith("second-instance:") -> api.handleMessageFromSecondInstance(line.removePrefix("second-instance:").trim())
            line == "open-window" -> api.openWindow()
            else -> println("Expected a jetbrains:// URL, second-instance: <message> or open-window")
        }
    }
}
