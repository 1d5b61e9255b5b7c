/*
 * Base application handler that saves a helper path for each installed item into a small holder
 * file in its install directory, and reads it back later. The abstract methods let subclasses
 * compute that path and handle the install, change, removal and refresh events.
 * storeItemHelperPath writes the holder. retrieveItemHelperPath reads it once and then deletes it.
 * Before a patch, the holder and the feed item file are removed from the base image directory.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking

abstract class OSLinks(
	protected val channelSettings: ChannelSettingsManagerBase
) : ApplicationHandler() {

	companion object {
		/**
		 * Decoded once when the companion is initialised; each index is fixed by the order of the
		 * decodeBlock calls.
		 */
		private val strings: Array<String> = decodeStrings()

		@JvmField
		val SYMLINK_FILENAME: String = strings[0]

		// Splits each packed block into parts: the first part has a fixed length, every following part
		// is preceded by a char holding its length.
		private fun decodeStrings(): Array<String> {
			val result = ArrayList<String>(6)
			decodeBlock(result, "w\u0001w\u0001w", 10, 1)
			decodeBlock(result, ":\u007F\"<AN4ug#\u0001G\u0001G", 58, 10)
			return result.toTypedArray()
		}

		private fun decodeBlock(out: MutableList<String>, packed: String, key: Int, firstLength: Int) {
			var length = firstLength
			// Starting at -1 makes the first increment land on 0; for each later part the
			// increment steps past its length char.
			var index = -1
			while (true) {
				index++
				out.add(charsToString(key, stringToChars(packed.substring(index, index + length))))
				index += length
				if (index >= packed.length) return
				length = packed[index].code
			}
		}

		private fun stringToChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				// Single-char parts get one extra XOR with 0x7e before the positional mask is
				// applied.
				chars[0] = chars[0].code.xor(0x7e).toChar()
			}
			return chars
		}

		private fun charsToString(key: Int, chars: CharArray): String {
			// Each char is XORed with key xor a mask chosen by position mod 7, so position 7
			// reuses the mask of position 0.
			return String(CharArray(chars.size) { i ->
				when (i % 7) {
					0 -> 0x2e
					1 -> 0x29
					2 -> 0x71
					3 -> 0x68
					4 -> 0x10
					5 -> 0x59
					else -> 0x7e
				}.let { chars[i].code.xor(key xor it).toChar() }
			}).intern()
		}
	}
	protected fun storeItemHelperPath(item: LocalFeedItem): String {
		val pathStr = getItemHelperPathImpl(item, getItemLinkName(item))
		val holder = getItemHelperPathHolder(File(item.installDir))
		holder.writeText(pathStr)
		return pathStr
	}

	protected fun retrieveItemHelperPath(item: LocalFeedItem): String {
		val holder = getItemHelperPathHolder(File(item.installDir))
		// The holder is read only if it is under 1024 bytes; otherwise the path is recomputed. It
		// is deleted in both cases, so a second call always recomputes.
		val helperPath = if (holder.exists() && holder.length() < 1 * 1024) holder.readText() else getItemHelperPathImpl(item, getItemLinkName(item))
		holder.delete()
		return helperPath
	}

	protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String
	protected open fun getItemLinkName(item: LocalFeedItem): String = item.feedItem.presentableFullName
	/**
	 * Blocks the calling thread until the settings load; yields "" when either the settings or
	 * customName is null.
	 */
	protected fun getCustomName(item: LocalFeedItem): String = runBlocking {
		channelSettings.loadChannelSettings(item)
	}?.customName ?: ""

	/// This method provides chance for each handler to perform actions before patch is launched.
	override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
		baseImageFeedItem.applicationDir.apply {
			getItemHelperPathHolder(this).delete()
			val file = LocalFeedItem.getFeedItemFile(this)
			if (file.exists()) file.delete()
		}
	}

	abstract override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress)
	abstract override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress)
	abstract override suspend fun onApplicationRemoved(item: LocalFeedItem)
	abstract override suspend fun onApplicationUninstalled(item: LocalFeedItem)
	abstract override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?)
	open fun cleanupOsLinks() {}

	private fun getItemHelperPathHolder(dir: File): File {
		// The holder name is entry 3 of the decoded table.
		return File(dir, strings[3])
	}
}
