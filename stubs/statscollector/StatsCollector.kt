/*
 * Stand-in for the statistics collector (the real one cannot be had here). On 127.0.0.1 it serves the config document
 * the program reads first (`/config.xml`, naming `/send` of this server as the collector) and takes the records posted
 * to `/send`, printing how many it got. See the README's Stand-ins section.
 */
package statscollector

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class StatsCollector {
  private var server: HttpServer? = null

  var configUrl: String = ""
    private set

  val records = mutableListOf<JsonElement>()

  fun start(port: Int = 0): StatsCollector {
    val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val base = "http://127.0.0.1:${http.address.port}/"
    configUrl = base + "config.xml"
    http.createContext("/config.xml") { exchange ->
      val body = """<config><send url="${base}send"/></config>""".toByteArray()
      exchange.use {
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
      }
    }
    http.createContext("/send") { exchange ->
      exchange.use {
        val got = Json.parseToJsonElement(it.requestBody.readBytes().decodeToString()).jsonObject["records"]!!.jsonArray
        synchronized(records) { records.addAll(got) }
        println("Statistics collector: got ${got.size} records (${records.size} in all)")
        it.sendResponseHeaders(200, -1)
      }
    }
    http.start()
    server = http
    return this
  }

  fun stop() = server?.stop(0)
}

/** `[--port N]` serves until stopped. */
fun main(args: Array<String>) {
  val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 0
  val collector = StatsCollector().start(port)
  println("Statistics collector at ${collector.configUrl}; point the program at it with TOOLBOX_STATISTICS_URL=${collector.configUrl}")
}
