/*
 * Builds the text of a launcher script for an installed application, picking a Windows, Linux or
 * Mac variant at run time. Every literal piece of text comes from a string table that the init
 * block fills once by XOR-decoding two packed strings, and getString reads entries by index.
 * generateShellScript builds a shared header from the build name and the current time. Each
 * platform method then places that header and a resolved executable path between fixed table
 * entries. Each platform method throws IllegalStateException when its target file or package type
 * does not resolve.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import java.time.LocalDateTime

internal object OSShellLaunchersGenerator {
	// encoded string table, filled once when the object is initialized
	private val strings: Array<String> = Array(29) { "" }

	init {
		// The first call fills entries from index 0 and returns the next free index, so the second
		// call must run after it to continue from that index.
		val next = unpackStrings(0, "Pnd5\u0007R!(1T\u0018*\u0006R!(1T\u0018\u000B\u000Cnzpz\u001A\u000D\u001E`*7\u000D7ddpf[T\u0015e*wm\u001A-%oy`dJO\u0002uoq4JA\u0013jkrq\u001AT\u0009qo5rURP`*f|_L\u001C!yvfSP\u0004;*\u000FPeepg\u001AN\u001Fu*plSS\u0004(>n*pl_C\u0005ukwx_\u0000\u0019o*a|_\u0000\u0011qzy}YA\u0004he{4XU\u001Eefp4\u000Bz}yauHTP#(5\u0001S\u0004P\$ \u001F\u000CS %w}T\u000F\u0003i\u000064\u001C\$icf4usPikf4TOPrbpxV\u0000\u0003bx|dNS\u0003z}\u0000", '\u0004', 46)
		unpackStrings(next, "f6r.#\u000F\u0015I76m8\u000DXZ,<m%\u000CX\u0007T<*(/BZ\u000FT\u00197.\$\u000DXG?4G0XB\u0008\u0001\u000B\u0001\u000B\u000C|17m/\u000D\u0015E8<)l\u000D\u000Ay\u007F`-\u0010\u001F[ypi\u000C@\$|17m/\u000D\u0015E8<)l\u000D\u001E\u0008-:(l\u0016\u0017G5r\$?B\u0015A*!\$\"\u0005B\u0008\u0008\"S75)\u0001X\u000A\u000ETzsb.\u000B\u0016\u0007*:G0AX\u0004\u00080<m\u0004\u00068\"=\u001Bf6&m-\u000CXI)\"!%\u0001\u0019\\0=#l\u0000\u000DF=>(vB\u0001,\u0001\u000B", '\u0015', 118)
	}

	private fun getString(index: Int): String = strings[index]

	// each entry is preceded by its length, except the first one whose length is given
	private fun unpackStrings(start: Int, data: String, firstLength: Char, key: Int): Int {
		var index = start
		var length = firstLength.code
		var position = 0
		while (true) {
			// Example: with length 4 at position 0, chars 0–3 become one entry and position moves
			// to 4. The char at 4 then gives the next length as its code, and position steps to 5.
			strings[index++] = decodeChars(key, flipSingleChar(data.substring(position, position + length)))
			position += length
			// Stops once position reaches or passes the end, so the returned index is one past the
			// last stored entry.
			if (position >= data.length) {
				return index
			}
			length = data[position].code
			position++
		}
	}

	private fun flipSingleChar(value: String): CharArray {
		val chars = value.toCharArray()
		// Only a one-char run has its char XORed with 0xe before the general decoding; longer runs
		// pass through unchanged.
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0xe).toChar()
		}
		return chars
	}

	private fun decodeChars(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			// The mask repeats every seven positions and is combined with the caller's key, so
			// char i is XORed with key xor mask(i % 7); index 8, for instance, reuses the index-1
			// mask.
			val mask = when (i % 7) {
				0 -> 94
				1 -> 47
				2 -> 36
				3 -> 59
				4 -> 58
				5 -> 20
				else -> 14
			}
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}

	fun generateShellScript(localFeedItem: LocalFeedItem): String {
		val applicationFullNameVersion = Build.applicationFullNameVersion

		// Taken from the local clock when the script is generated, so each call can yield a
		// different header.
		val timestamp = LocalDateTime.now()
		val header = getString(4) +
				applicationFullNameVersion +
				getString(0) +
				timestamp

		// Windows is tested first, then Linux, then Mac; if none matches, an exception is thrown
		// and no script is produced.
		return when {
			OS.isWindows -> generateShellScriptWindows(localFeedItem, header)
			OS.isLinux -> generateShellScriptLinux(localFeedItem, header)
			OS.isMac -> generateShellScriptMac(localFeedItem, header)
			else -> throw IllegalStateException(getString(12))
		}
	}

	private fun generateShellScriptWindows(localFeedItem: LocalFeedItem, header: String): String {
		val commandFile = File(localFeedItem.installDir) / localFeedItem.feedItem.`package`.command
		if (commandFile.exists()) {
			// The absolute path is passed to Win32Integration.convertArgListToString as a
			// one-element argument list before it is inserted.
			val commandString = Win32Integration.convertArgListToString(listOf(commandFile.absolutePath))

			// trimMargin strips each line's leading whitespace up to the default margin prefix in
			// the assembled text.
			return (getString(16) +
					header +
					getString(8) +
					commandString +
					getString(10)).trimMargin()
		} else {
			throw IllegalStateException(
				getString(21) +
						localFeedItem.feedItem.presentableFullNameAndVersionAndBuild + getString(
					24
				) +
						localFeedItem.applicationDir
			)
		}
	}

	private fun generateShellScriptLinux(localFeedItem: LocalFeedItem, header: String): String {
		val commandFile = File(localFeedItem.installDir) / localFeedItem.feedItem.`package`.command
		if (commandFile.exists()) {
			// Unlike the Windows variant, the path is inserted as is and the result does not go
			// through trimMargin.
			val commandString = commandFile.absolutePath

			return getString(11) +
					header +
					getString(22) +
					commandString +
					getString(1)
		} else {
			throw IllegalStateException(getString(21) + localFeedItem.installDir)
		}
	}

	private fun generateShellScriptMac(localFeedItem: LocalFeedItem, header: String): String {
		val packageType = localFeedItem.feedItem.`package`.type
		val applicationDir = localFeedItem.applicationDir

		val applicationRunnerPath: String? = when (packageType) {
			ApplicationPackageType.Dmg -> {
				// A Dmg install must exist and its path must end with a fixed table suffix. Its
				// executable is then resolved through PlistHelper, and a null result throws.
				if (applicationDir.exists() &&
					applicationDir.absolutePath.endsWith(getString(25))) {
					val executablePath = PlistHelper.resolveExecutablePath(applicationDir)
						?: throw IllegalStateException(getString(7) + applicationDir)

					executablePath.absolutePath
				} else {
					throw IllegalStateException(getString(26) + applicationDir)
				}
			}
			ApplicationPackageType.Zip -> {
				val command = localFeedItem.feedItem.`package`.command
				val commandFile =
					getPathUnderRootDirectory(File(localFeedItem.installDir), command)

				val commandString = commandFile.canonicalPath

				if (!File(commandString).exists()) {
					throw IllegalStateException(
						getString(19) +
								commandString + getString(6)
					)
				}
				commandString
			}
			else -> throw IllegalStateException(getString(5) + packageType)
		}

		// Catches a resolved path that is null or empty before it is written into the script.
		if (applicationRunnerPath.isNullOrEmpty()) {
			throw IllegalStateException(getString(14) + applicationDir)
		}

		// the launch line differs depending on the product's major version
		val launchLine = if (localFeedItem.feedItem.majorVersion.order >= 201000) {
			getString(15) +
					applicationRunnerPath +
					getString(2)
		} else {
			getString(3) +
					applicationRunnerPath +
					getString(20)
		}

		return (getString(23) +
				header +
				getString(13) +
				launchLine +
				getString(27)).trimMargin()
	}
}
