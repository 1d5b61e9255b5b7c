package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import java.time.LocalDateTime

internal object OSShellLaunchersGenerator {
	// encoded string table, filled once when the object is initialized
	private val strings: Array<String> = Array(29) { "" }

	init {
		val next = unpackStrings(0, "", '\u0004', 46)
		unpackStrings(next, "", '\u0005', 118)
	}

	private fun getString(index: Int): String = strings[index]

	// each entry is preceded by its length, except the first one whose length is given
	private fun unpackStrings(start: Int, data: String, firstLength: Char, key: Int): Int {
		var index = start
		var length = firstLength.code
		var position = 0
		while (true) {
			strings[index++] = decodeChars(key, flipSingleChar(data.substring(position, position + length)))
			position += length
			if (position >= data.length) {
				return index
			}
			length = data[position].code
			position++
		}
	}

	private fun flipSingleChar(value: String): CharArray {
		val chars = value.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0xe).toChar()
		}
		return chars
	}

	private fun decodeChars(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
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

		val timestamp = LocalDateTime.now()
		val withLove = getString(4) +
				applicationFullNameVersion +
				getString(0) +
				timestamp

		return when {
			OS.isWindows -> generateShellScriptWindows(localFeedItem, withLove)
			OS.isLinux -> generateShellScriptLinux(localFeedItem, withLove)
			OS.isMac -> generateShellScriptMac(localFeedItem, withLove)
			else -> throw IllegalStateException(getString(12))
		}
	}

	private fun generateShellScriptWindows(localFeedItem: LocalFeedItem, withLove: String): String {
		val commandFile = File(localFeedItem.installDir) / localFeedItem.feedItem.`package`.command
		if (commandFile.exists()) {
			val executablePath = listOf(commandFile.absolutePath)

			val commandString = Win32Integration.convertArgListToString(executablePath)

			return (getString(16) +
					withLove +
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

	private fun generateShellScriptLinux(localFeedItem: LocalFeedItem, withLove: String): String {
		val commandFile = File(localFeedItem.installDir) / localFeedItem.feedItem.`package`.command
		if (commandFile.exists()) {
			val commandString = commandFile.absolutePath

			return getString(11) +
					withLove +
					getString(22) +
					commandString +
					getString(1)
		} else {
			throw IllegalStateException(getString(21) + localFeedItem.installDir)
		}
	}

	private fun generateShellScriptMac(localFeedItem: LocalFeedItem, withLove: String): String {
		val applicationType = localFeedItem.feedItem.`package`.type
		val applicationDir = localFeedItem.applicationDir

		val applicationRunnerPath: String? = when (applicationType) {
			ApplicationPackageType.Dmg -> {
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
			else -> throw IllegalStateException(getString(5) + applicationType)
		}

		if (applicationRunnerPath.isNullOrEmpty()) {
			throw IllegalStateException(getString(14) + applicationDir)
		}

		// the launch line differs depending on the product's major version
		val ideName = if (localFeedItem.feedItem.majorVersion.order >= 201000) {
			getString(15) +
					applicationRunnerPath +
					getString(2)
		} else {
			getString(3) +
					applicationRunnerPath +
					getString(20)
		}

		return (getString(23) +
				withLove +
				getString(13) +
				ideName +
				getString(27)).trimMargin()
	}
}
