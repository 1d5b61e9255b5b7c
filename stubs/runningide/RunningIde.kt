/*
 * Stand-ins for what a running IDE and a plugin repository do, which are not rebuilt here. IdeServer is the IDE's
 * built-in server on 127.0.0.1: it writes its port in the file `port` of the IDE's config directory and answers each
 * notice posted to /api/<notice> with the status it was told (accepted or declined) and a process id; with
 * `--exit-after-restart` the pid is its own and it exits once it has accepted a restart. PluginRepository serves the
 * files of a directory to requests whose Authorization header is the token it was given, and 401 to the others.
 * See the README's Stand-ins section.
 */
package runningide

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

private fun serve(port: Int, handle: (method: String, path: String, headers: Map<String, String>, body: String) -> Pair<Int, ByteArray>): HttpServer =
  HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/") { exchange ->
      val headers = exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }
      val (code, bytes) = handle(exchange.requestMethod, exchange.requestURI.path, headers, exchange.requestBody.readBytes().decodeToString())
      exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    start()
  }

class IdeServer(private val configDir: File, private val status: String, private val pid: Long, private val onRestart: () -> Unit = {}) {
  val received = CopyOnWriteArrayList<String>()
  private lateinit var server: HttpServer

  fun start(port: Int = 0): IdeServer {
    server = serve(port) { method, path, _, body ->
      if (method != "POST" || !path.startsWith("/api/")) return@serve 404 to ByteArray(0)
      val notice = path.removePrefix("/api/")
      received += "$notice $body"
      println("IDE: $notice $body -> $status")
      if (status == "accepted" && notice.startsWith("restart")) Thread { Thread.sleep(500); onRestart() }.start()
      200 to """{"status":"$status","pid":$pid}""".toByteArray()
    }
    configDir.mkdirs()
    File(configDir, "port").writeText(server.address.port.toString())
    return this
  }

  fun stop() {
    File(configDir, "port").delete()
    server.stop(0)
  }
}

class PluginRepository(private val dir: File, private val token: String) {
  val requests = CopyOnWriteArrayList<String>()
  private lateinit var server: HttpServer
  val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

  fun start(port: Int = 0): PluginRepository {
    server = serve(port) { method, path, headers, _ ->
      requests += "$method $path ${headers["authorization"]}"
      println("Repository: $method $path, Authorization: ${headers["authorization"]}")
      val file = File(dir, path.removePrefix("/"))
      when {
        headers["authorization"] != token -> 401 to ByteArray(0)
        file.isFile && file.canonicalPath.startsWith(dir.canonicalPath) -> 200 to file.readBytes()
        else -> 404 to ByteArray(0)
      }
    }
    return this
  }

  fun stop() = server.stop(0)
}

/** `ide --config-dir <dir> --status accepted|declined [--port N] [--exit-after-restart]` or `repository --dir <dir> --token <value> [--port N]`. */
fun main(args: Array<String>) {
  fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
  val port = option("--port")?.toInt() ?: 0
  when (args.firstOrNull()) {
    "ide" -> {
      val exit = "--exit-after-restart" in args
      val pid = if (exit) ProcessHandle.current().pid() else option("--pid")?.toLong() ?: 0
      val server = IdeServer(File(option("--config-dir")!!), option("--status") ?: "accepted", pid) { if (exit) Runtime.getRuntime().halt(0) }
      server.start(port)
      Runtime.getRuntime().addShutdownHook(Thread { File(option("--config-dir")!!, "port").delete() })
      println("IDE built-in server on 127.0.0.1:${File(option("--config-dir")!!, "port").readText()}, pid ${ProcessHandle.current().pid()}")
    }
    "repository" -> println("Plugin repository on " + PluginRepository(File(option("--dir")!!), option("--token")!!).start(port).baseUrl)
    else -> println("ide --config-dir <dir> --status accepted|declined [--port N] [--pid N] [--exit-after-restart] | repository --dir <dir> --token <value> [--port N]")
  }
}
