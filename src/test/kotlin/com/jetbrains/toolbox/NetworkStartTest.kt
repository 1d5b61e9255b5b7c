/*
 * Starts the whole program with a settings file that names a PKCS12 keystore and a manual HTTP
 * proxy. It then checks that the feed request goes to the proxy, that the keystore's certificate
 * is logged as trusted, and that an old partial download is removed. The proxy only records
 * request URIs and answers 404.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NetworkStartTest {
    @Test
    fun `the started program fetches through the proxy and trusts the keystore of its settings, and cleans its downloads`() {
        val seen = CopyOnWriteArrayList<String>()
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Length -1 sends no body.
            createContext("/") { exchange -> exchange.use { seen += it.requestURI.toString(); it.sendResponseHeaders(404, -1) } }
            start()
        }
        val data = StandardPaths.appLocalDataLocationFile.apply { mkdirs() }
        val keystore = data / "start-test.p12"
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            // A new self-signed certificate stored under the alias start-test, which the log line
            // must name.
            setCertificateEntry("start-test", HeldCertificate.Builder().build().certificate)
            keystore.outputStream().use { store(it, "pw".toCharArray()) }
        }
        val settings = data / "settings.json"
        settings.writeText("""{"network": {"keystore": {"location": "${keystore.absolutePath}", "password": "pw"}},
            "proxy": {"type": "HTTP", "enabled": true, "host": "127.0.0.1", "port": ${proxy.address.port}}}""")
        // Last modified at the epoch, the oldest time a file can have.
        val leftover = (data / "download" / "old.part").apply { parentFile.mkdirs(); writeText("-"); setLastModified(0) }
        System.setProperty("toolbox.feed.url", "http://127.0.0.1:1/feed")
        try {
            assertNotNull(ToolboxEntry.startToolbox(arrayOf()))
            // Polls up to 50 times at 100 ms, about five seconds, for the first proxied request.
            repeat(50) { if (seen.isEmpty()) Thread.sleep(100) }
            // A request through an HTTP proxy carries the absolute URL, so the recorded URI starts
            // with the feed address on port 1.
            assertTrue(seen.any { it.startsWith("http://127.0.0.1:1/feed") }, "$seen")
            assertTrue((logsDirectory / "toolbox.log").readText().contains("Trusting certificate start-test"))
            assertFalse(leftover.exists())
        } finally {
            settings.delete()
            keystore.delete()
            proxy.stop(0)
        }
    }
}
