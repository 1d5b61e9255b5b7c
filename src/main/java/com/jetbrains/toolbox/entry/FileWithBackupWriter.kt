/*
 * Wraps a tinylog FileWriter so that, before the file is opened, a log file that the size policy
 * says must not be continued is zipped into a neighbouring file and then deleted. The constructor
 * reads two property values using keys from the string table, runs backupIfNeeded, and then builds
 * the inner FileWriter, to which every Writer call is passed. Two companion init blocks fill the
 * string tables when the class loads, so they are ready before any constructor runs.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: Map<String, String>) : Writer {

  /**
   * Assigned in the finally block, so it is set even when the backup step throws.
   */
  private val writer: FileWriter
  init {
    try {
      // If the key strings[4] is missing, the !! throws; the catch swallows it, so no backup is
      // made but the writer is still built.
      backupIfNeeded(properties.getOrDefault(strings[1], strings[0]), properties[strings[4]]!!)
    } catch (ignored: Throwable){
    } finally {
      // The writer is built only after the backup step has finished with the file.
      writer = FileWriter(properties)
    }
  }

  /**
   * Every Writer method passes straight through to the inner FileWriter.
   */
  override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = writer.requiredLogEntryValues
  override fun write(logEntry: LogEntry) {
    writer.write(logEntry)
  }
  override fun flush() {
    writer.flush()
  }
  override fun close() {
    writer.close()
  }

  companion object {
    private val strings: Array<String>
    private val backupStrings: Array<String>

    // Encoded string tables: each chunk after the first is prefixed by its length
    init {
      // Six slots are shared by both decoding loops below; more chunks than that would overflow
      // the array.
      val decoded = arrayOfNulls<String>(6)
      var count = 0
      var source = "M\u001F` \u0004\u000FFw'\u0001\u0009"
      var chunkLength = 4
      var index = 0
      // The first chunk has a fixed length; after each chunk, one character gives the length of
      // the next, and index then skips past it. For example, with a first length of 4, index moves
      // to 4, the character there sets the next length, and index becomes 5.
      while (true) {
        decoded[count++] = decode(86, toChars(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= source.length)
          break
        chunkLength = source[index].code
        index++
      }
      // Keeps filling the same array from where count stopped.
      source = "\u000B\u0004\u0018Dc%\u0001\u000B"
      chunkLength = 1
      index = 0
      while (true) {
        decoded[count++] = decode(84, toChars(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= source.length)
          break
        chunkLength = source[index].code
        index++
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    init {
      val decoded = arrayOfNulls<String>(3)
      var count = 0
      val source = "\u001F\u0004@^V)\u0001\u001F"
      var chunkLength = 1
      var index = 0
      while (true) {
        decoded[count++] = decodeBackup(70, toBackupChars(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= source.length)
          break
        chunkLength = source[index].code
        index++
      }
      @Suppress("UNCHECKED_CAST")
      backupStrings = decoded as Array<String>
    }

    /**
     * Returns whether the policy refused to continue the file, whether or not the zip succeeded.
     */
    fun backupIfNeeded(
      size: String,
      filename: String,
    ): Boolean {
      val flags = ToolboxEntry.flowFlags()
      val sizePolicy = SizePolicy(size)
      val needsBackup = !sizePolicy.continueExistingFile(filename)
      if (needsBackup) {
        val originalFile = File(filename)
        // The name of the backup is the log name plus a suffix from backupStrings[1].
        val backupFile = File(filename + backupStrings[1])
        // An earlier backup is removed first, so only one is kept.
        if (backupFile.exists()) {
          backupFile.delete()
        }
        try {
          var fos: FileOutputStream? = null
          var zipOut: ZipOutputStream? = null
          var fis: FileInputStream? = null
          try {
            fos = FileOutputStream(backupFile)
            zipOut = ZipOutputStream(fos)
            fis = FileInputStream(originalFile)
            val zipEntry = ZipEntry(originalFile.name)
            zipOut.putNextEntry(zipEntry)
            val bytes = ByteArray(4096)
            var length: Int
            // read returns -1 at end of file; otherwise length bytes are copied.
            while ((fis.read(bytes).also { length = it }) != -1) {
              zipOut.write(bytes, 0, length)
              // Copying only goes on while the flags are null
              if (flags != null) break
            }
            // With non-null flags, the entry holds at most one read of up to 4096 bytes.
            zipOut.closeEntry()
          } catch (ignored: Throwable) {
          } finally {
            // Each close has its own try, so one failure doesn't skip the rest; the zip stream
            // closes before its underlying stream.
            try {
              fis?.close()
            } catch (ignored: Throwable) {
            }
            try {
              zipOut?.close()
            } catch (ignored: Throwable) {
            }
            try {
              fos?.close()
            } catch (ignored: Throwable) {
            }
          }
        } catch (ignored: Throwable) {
        }
        // Runs even if zipping failed, because every error above is swallowed.
        originalFile.delete()
      }
      return needsBackup
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Only single-character chunks get this extra XOR before decode.
        chars[0] = (chars[0].code xor 0x58).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 42
          1 -> 121
          2 -> 91
          3 -> 20
          4 -> 69
          5 -> 96
          else -> 88
        }
        // Each char is XORed with the key combined with a mask that repeats every seven positions.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun toBackupChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5c).toChar()
      }
      return chars
    }

    private fun decodeBackup(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 40
          1 -> 98
          2 -> 121
          3 -> 31
          4 -> 36
          5 -> 88
          else -> 92
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
