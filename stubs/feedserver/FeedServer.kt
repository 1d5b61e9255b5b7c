/*
 * Stand-in for the remote feed server (the real one cannot be had here). It builds feed documents in the program's
 * feed format from the data it is given (entries, patches, included feeds, services, properties), xz-compresses them,
 * signs them with the key in feed-signing-key.pem (whose certificate the program ships as /feed-signing.pem) and serves
 * them over HTTP on 127.0.0.1, together with the package files the entries name. See the README's Stand-ins section.
 */
package feedserver

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.zip.GZIPOutputStream

/**
 * The data is a JSON object:
 * `{"documents": [{"path": "feeds/tools", "entries": [...], "patches": [...], "includedFeeds": ["feeds/more"],
 *   "services": [{"id": ...}], "properties": {"name": "value"}}], "packages": {"file-name": "content"}}`.
 * An entry is written as the program reads it, except that its package (and a patch) names a `file` of `packages`
 * instead of url, size and checksums, which the server fills in. A package is a plain file, given by its text, or a
 * `.tar.gz` or `.zip` of files, given as an object from each file's path to its text (a text starting with `#!` is
 * packed executable).
 */
class FeedServer(
  private val data: JsonObject,
  private val signingKey: PrivateKey = readKey(File(DEFAULT_KEY)),
  private val compress: Boolean = true,
) {
  private var server: HttpServer? = null

  var baseUrl: String = ""
    private set

  private val packages: Map<String, ByteArray> =
    data["packages"]?.jsonObject?.mapValues { (name, value) -> packageBytes(name, value) } ?: emptyMap()

  private fun packageBytes(name: String, value: JsonElement): ByteArray {
    if (value is JsonPrimitive) return value.content.toByteArray()
    val files = value.jsonObject.mapValues { it.value.jsonPrimitive.content.toByteArray() }
    fun mode(bytes: ByteArray) = if (bytes.decodeToString().startsWith("#!")) 0x81ED else 0x81A4 // 0100755, 0100644
    val out = ByteArrayOutputStream()
    when {
      name.endsWith(".tar.gz") -> TarArchiveOutputStream(GZIPOutputStream(out)).use { tar ->
        files.forEach { (path, bytes) ->
          tar.putArchiveEntry(TarArchiveEntry(path).apply { size = bytes.size.toLong(); mode = mode(bytes) })
          tar.write(bytes)
          tar.closeArchiveEntry()
        }
      }
      name.endsWith(".zip") -> ZipArchiveOutputStream(out).use { zip ->
        files.forEach { (path, bytes) ->
          zip.putArchiveEntry(ZipArchiveEntry(path).apply { unixMode = mode(bytes) })
          zip.write(bytes)
          zip.closeArchiveEntry()
        }
      }
      else -> error("$name: a package of files is a .tar.gz or a .zip")
    }
    return out.toByteArray()
  }

  fun start(port: Int = 0, base: String? = null): FeedServer {
    val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    baseUrl = "http://127.0.0.1:${http.address.port}/"
    val documents = buildDocuments(base ?: baseUrl)
    http.createContext("/") { exchange ->
      val path = exchange.requestURI.path.removePrefix("/")
      val body = documents[path] ?: packages[path.removePrefix(PACKAGES)]?.takeIf { path.startsWith(PACKAGES) }
      exchange.use {
        if (body == null) {
          it.sendResponseHeaders(404, -1)
        } else {
          it.sendResponseHeaders(200, body.size.toLong())
          it.responseBody.write(body)
        }
      }
    }
    http.start()
    server = http
    return this
  }

  fun stop() {
    server?.stop(0)
  }

  fun buildDocuments(base: String): Map<String, ByteArray> =
    data["documents"]!!.jsonArray.associate { document ->
      val doc = document.jsonObject
      doc["path"]!!.jsonPrimitive.content to sign(pack(feedJson(doc, base).toString().toByteArray()))
    }

  private fun feedJson(doc: JsonObject, base: String): JsonObject = buildJsonObject {
    put("generated", Instant.now().toString())
    put("feeds", buildJsonArray {
      doc["includedFeeds"]?.jsonArray?.forEach { add(buildJsonObject { put("url", base + it.jsonPrimitive.content) }) }
    })
    put("entries", JsonArray(doc["entries"]?.jsonArray?.map { entry ->
      val fields = entry.jsonObject
      JsonObject(fields + ("package" to withFile(fields["package"]!!.jsonObject, base)))
    } ?: emptyList()))
    put("patches", JsonArray(doc["patches"]?.jsonArray?.map { withFile(it.jsonObject, base) } ?: emptyList()))
    put("services", doc["services"] ?: JsonArray(emptyList()))
    put("properties", JsonArray(doc["properties"]?.jsonObject?.map { (name, value) ->
      buildJsonObject {
        put("name", name)
        put("value", value)
      }
    } ?: emptyList()))
  }

  private fun withFile(item: JsonObject, base: String): JsonObject {
    val name = item["file"]?.jsonPrimitive?.content ?: return item
    val bytes = packages[name] ?: error("No package file $name")
    val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    return JsonObject(item - "file" + mapOf<String, JsonElement>(
      "url" to JsonPrimitive(base + PACKAGES + name),
      "size" to JsonPrimitive(bytes.size),
      "checksums" to JsonArray(listOf(buildJsonObject {
        put("alg", "SHA-256")
        put("value", sha256)
      })),
    ))
  }

  private fun pack(bytes: ByteArray): ByteArray {
    if (!compress) return bytes
    val out = ByteArrayOutputStream()
    XZOutputStream(out, LZMA2Options()).use { it.write(bytes) }
    return out.toByteArray()
  }

  /** The payload, its SHA256withRSA signature and the signature's length in four big-endian bytes. */
  private fun sign(payload: ByteArray): ByteArray {
    val signature = Signature.getInstance("SHA256withRSA").run {
      initSign(signingKey)
      update(payload)
      sign()
    }
    return payload + signature + ByteBuffer.allocate(Int.SIZE_BYTES).putInt(signature.size).array()
  }

  companion object {
    const val DEFAULT_KEY = "stubs/feedserver/feed-signing-key.pem"
    private const val PACKAGES = "packages/"

    fun readKey(file: File): PrivateKey {
      val base64 = file.readLines().filterNot { it.startsWith("-----") }.joinToString("")
      return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)))
    }
  }
}

/**
 * `--data FILE [--port N] [--key FILE] [--base URL]` serves the documents until stopped (their links starting at URL, by
 * default the server's address);
 * `--data FILE --write DIR --base URL` writes them to DIR as `<path>.feed` instead (links starting at URL).
 */
fun main(args: Array<String>) {
  fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
  val data = Json.parseToJsonElement(File(option("--data") ?: error("--data FILE is needed")).readText()).jsonObject
  val server = FeedServer(data, FeedServer.readKey(File(option("--key") ?: FeedServer.DEFAULT_KEY)))
  val out = option("--write")
  if (out != null) {
    server.buildDocuments(option("--base") ?: error("--base URL is needed")).forEach { (path, bytes) ->
      File(out, "$path.feed").apply { parentFile.mkdirs() }.writeBytes(bytes)
    }
    return
  }
  server.start(option("--port")?.toInt() ?: 0, option("--base"))
  println("Feed server at ${server.baseUrl}; point the program at it with TOOLBOX_FEED_URL=${server.baseUrl}")
}
