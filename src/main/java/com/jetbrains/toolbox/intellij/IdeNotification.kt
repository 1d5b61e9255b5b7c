/*
 * Sends update notices to a running IntelliJ-based IDE through its built-in HTTP server on
 * 127.0.0.1. The port comes from the file `port` in the IDE's config directory. That directory is
 * the tool's own config path, or else the feed's default config directory with its environment
 * variables expanded. The data is posted as JSON to /api/<notificationId>, and a successful answer
 * is decoded into the response. A missing port, a non-success status or any exception gives null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LiteLocalFeedItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.configPath
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.expandEnvironmentVariables
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

abstract class IdeNotification(val local: LocalFeedItem) {
  abstract suspend fun doSendNotificationAndWait()

  /** Guard of the update notice: null lets it run. */
  protected fun flowFlags(): Any? = null

  /**
   * Notices of different subclasses for the same tool are not equal, though their hash codes
   * match.
   */
  override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass && (other as IdeNotification).local == local

  override fun hashCode(): Int = local.hashCode()
}

fun toDebugMessage(local: LocalFeedItem): String = "${local.feedItem.presentableFullNameAndVersionAndBuild} (${local.channelId})"

/** The running IDE keeps the port of its built-in server in the file `port` of this directory. */
private fun ideConfigDirectory(local: LocalFeedItem): File? =
  LiteLocalFeedItem(local.applicationDir).configPath
    ?: local.feedItem.intelliJPlatform?.defaultConfigDirectories?.config?.let { File(expandEnvironmentVariables(it)) }

/** The IDE answers once its user has: no time limit on reading. */
private val ideServerClient: OkHttpClient by lazy { OkHttpClient.Builder().readTimeout(Duration.ZERO).build() }

suspend fun postNotificationToIntelliJServer(
  local: LocalFeedItem,
  notificationId: String,
  data: IntelliJApiUpdateNotification,
): IntelliJApiUpdateNotificationResponse? = withContext(Dispatchers.IO) {
  val portFile = ideConfigDirectory(local)?.resolve("port")
  // A missing file, empty text or a non-number gives null; surrounding whitespace or a trailing
  // newline is trimmed before parsing.
  val port = portFile?.takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()
  if (port == null) {
    Logger.debug { "${toDebugMessage(local)}: no built-in server port in $portFile, the IDE does not run" }
    return@withContext null
  }
  val url = "http://127.0.0.1:$port/api/$notificationId"
  try {
    val body = jsonx.encodeToString(IntelliJApiUpdateNotification.serializer(), data).toRequestBody("application/json".toMediaType())
    ideServerClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      Logger.info("${toDebugMessage(local)}: $url answered ${response.code} $text")
      if (!response.isSuccessful) null else jsonx.decodeFromString(IntelliJApiUpdateNotificationResponse.serializer(), text)
    }
  } catch (e: Exception) {
    Logger.info("${toDebugMessage(local)}: $url is not reached: $e")
    null
  }
}
