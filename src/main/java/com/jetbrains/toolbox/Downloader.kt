/*
 * Builds OkHttp requests for downloads and turns each HTTP response or I/O exception into a
 * DownloadResult. createNewRequest returns a builder that already carries Build.userAgent and,
 * when given, the authorization value, so callers can still add to it before building. The
 * response overload picks a DownloadResult by status code, and the exception overload picks an
 * error message by exception type. Every text it emits comes from the shared downloaderStrings
 * table, and the connection pool and thread pool are internal so other code in the module can
 * reuse them.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * OkHttp keeps at most 2 idle connections here and closes each one after it has been idle for 1
 * minute.
 */
internal val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)
private val downloaderStrings = dh(1933509252, 3973025)
/**
 * A cached pool starts threads only when they are needed and reuses threads that have gone idle.
 */
internal val executorService: ExecutorService = Executors.newCachedThreadPool()

/**
 * The method returns the builder rather than a Request, so callers must call build() and may add
 * headers or a method first.
 */
internal fun createNewRequest(url: String, authorization: String?): Request.Builder {
  val builder = Request.Builder()
    .url(url)
    .header(downloaderStrings[eh(2079397411, 856292146)], Build.userAgent)

  // This header is added only when authorization is non-null; addHeader appends it, while header
  // above replaces any existing value.
  authorization?.let { builder.addHeader(downloaderStrings[eh(2146627677, 528118664)], it) }

  return builder
}

/**
 * A size passed in by the caller wins over the parsed header. With size null, a header of "1024"
 * gives 1024, and a missing or non-numeric header gives 0.
 */
internal fun toDownloadResult(response: Response, size: Long? = null): DownloadResult = response.run {

  return when (code) {
    in 200..299 -> {

      DownloadResult.Downloaded(
        null,
        header(downloaderStrings[eh(503825840, 1416916688)]),
        header(downloaderStrings[eh(432288276, 23851976)]),
        null,
        header(downloaderStrings[eh(1940955137, 1379662819)]),
        size
          ?: header(downloaderStrings[eh(263530617, 449110933)])?.toLongOrNull()
          ?: 0
      )
    }
    // A 304 response becomes NotModified and carries no headers or size.
    304 -> {
      DownloadResult.NotModified
    }

    // For a 400, the request URL and every request header are written to the debug log before the
    // failure is returned.
    400 -> {
      Logger.debug(downloaderStrings[eh(104676012, 3168819)]+this.request.url+downloaderStrings[eh(1036276081, 1786963149)])
      Logger.debug(this.request.headers.toString())
      DownloadResult.Failed(error =  downloaderStrings[eh(997280631, 3607317)])
    }
    401 -> {
      DownloadResult.Failed(error = downloaderStrings[eh(238363433, 377649926)])
    }
    403 -> {
      DownloadResult.Failed(error = downloaderStrings[eh(1637269628, 1539597734)])
    }

    404 -> {
      DownloadResult.Failed(error = this.request.url.toString() + downloaderStrings[eh(376691351, 1278299666)])
    }

    416 -> {
      DownloadResult.Failed(error = downloaderStrings[eh(324145670, 3695897241)])
    }

    // Unlike the other 4xx codes, a 429 maps to NotConnected rather than Failed.
    429 -> {
      DownloadResult.NotConnected(error = downloaderStrings[eh(423894958, 2050447574)])

    }
    500 -> {
      DownloadResult.Failed(downloaderStrings[eh(1384488817, 1503455304)])
    }

    else -> {
      // Codes with no branch of their own, such as 302 or 503, end up here, and the numeric code
      // is appended to the message.
      DownloadResult.Failed(error = downloaderStrings[eh(1916799493, 1157925926)] + this.code)
    }
  }
}

/**
 * Every branch of this overload yields NotConnected. The three named exception types get the url
 * and message woven in, while any other exception uses its message, or a prefix plus its toString
 * when the message is null.
 */
internal fun toDownloadResult(exception: IOException, url: String): DownloadResult = exception.run {
  val error = when (this) {
    is ConnectException -> {
      downloaderStrings[eh(780513856, 920565798)] + url + downloaderStrings[eh(497607450, 2236603163)] + message
    }

    is UnknownHostException -> {
      downloaderStrings[eh(310569381, 2300940171)] + url + downloaderStrings[eh(1594247268, 1039029163)] + message
    }

    is SocketTimeoutException -> {
      downloaderStrings[eh(900690129, 1946067420)] + url + downloaderStrings[eh(786183452, 3707118230)] + message
    }

    else -> {
      this.message ?: (downloaderStrings[eh(1991618810, 3878194822)] + this)
    }
  }
  return DownloadResult.NotConnected(error)
}
