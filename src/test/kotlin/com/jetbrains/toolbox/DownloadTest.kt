/*
 * Exercises the download manager against JDK HTTP and HTTPS servers on the loopback address. It
 * covers full file downloads with progress and size checks, the results for a 404, a refused
 * connection and a time-out, certificate trust through user acceptance or enterprise config, and a
 * manual HTTP proxy with basic credentials. Each server is recorded in a list and stopped after
 * every test. Settings, storage and keychain files live in the per-test temporary directory. The
 * helper builds download managers whose certificate manager offers no context.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.ActionProgress.ProgressType
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import okhttp3.tls.HeldCertificate
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.HttpURLConnection
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Credentials
import okhttp3.tls.HandshakeCertificates
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DownloadTest {
    /**
     * JUnit injects a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    lateinit var dir: File
    private val servers = mutableListOf<HttpServer>()

    @AfterEach
    fun stopServers() = servers.forEach { it.stop(0) }

    /** Starts a server on 127.0.0.1 (HTTPS with [tls]) and returns its base URL. */
    private fun serve(tls: HandshakeCertificates? = null, handler: (HttpExchange) -> Unit): String {
        // Port 0 lets the OS pick a free port, and the real port is read back from server.address.
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val server = if (tls == null) HttpServer.create(address, 0)
        else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(tls.sslContext()) }
        // use closes the exchange after the handler runs, which ends the response.
        server.createContext("/") { exchange -> exchange.use(handler) }
        server.start()
        servers += server
        return "${if (tls == null) "http" else "https"}://127.0.0.1:${server.address.port}"
    }

    /**
     * The declared length equals the body size. An empty body passes 0, which this server API
     * treats as chunked, and then writes nothing.
     */
    private fun HttpExchange.reply(code: Int, body: ByteArray) {
        sendResponseHeaders(code, body.size.toLong())
        responseBody.write(body)
    }

    /**
     * Each name gets its own settings, storage and keychain files, so a second manager starts with
     * none of what the first one saved.
     */
    private fun settingsManager(name: String) =
        SettingsManagerImpl(dir / "$name.json", StorageManagerImpl(dir / "$name-storage.json"), KeychainImpl(KeychainBackend(dir / "$name.keys")))

    private val settingsManager by lazy { settingsManager("settings") }

    /**
     * The last argument is the time-out; the time-out test uses 300 ms.
     */
    private fun downloadManager(timeout: Duration = Duration.ofMinutes(1)) =
        DownloadManagerImpl(settingsManager, object : CertificateManager {
            override fun currentContext(): CertificateManagerContext? = null
        }, dir / "download", timeout)

    private fun progress() = ActionProgress("1", "download", ProgressType.NORMAL, true)

    @Test
    fun `a file is downloaded with its progress, and a wrong size fails`() = runBlocking {
        // Random content makes any truncated or reordered byte fail the array comparison.
        val data = Random.nextBytes(300_000)
        val url = serve { it.reply(200, data) } + "/tool.tar.gz"
        val progress = progress()
        val result = downloadManager().fileDownloader.getFile(url, dir / "tool.tar.gz", data.size.toLong(), progress)
        assertEquals(data.size.toLong(), (result as DownloadResult.Downloaded).size)
        assertArrayEquals(data, (dir / "tool.tar.gz").readBytes())
        // Progress ends at the byte count, 300000 here.
        assertEquals(data.size.toLong(), progress.data.value.currentStep)
        // Expecting one byte more than the server sends must give Failed and leave no file at the
        // target.
        val wrong = downloadManager().fileDownloader.getFile(url, dir / "other", data.size + 1L, progress())
        assertTrue(wrong is DownloadResult.Failed, "$wrong")
        assertFalse((dir / "other").exists())
    }

    @Test
    fun `a 404, a refused connection and a time-out give their results`() = runBlocking {
        val base = serve {
            // Only /slow sleeps, for 1.5 s, five times the 300 ms time-out; every other path
            // answers 404 at once.
            if (it.requestURI.path == "/slow") Thread.sleep(1500)
            it.reply(404, "no".toByteArray())
        }
        val manager = downloadManager(Duration.ofMillis(300))
        // getAsync gives a pair of result and body, and the failure message must name the URL.
        val notFound = manager.createSession().getAsync("$base/missing", 100).first
        assertTrue(notFound is DownloadResult.Failed && notFound.error.contains("$base/missing"), "$notFound")
        // Binding to port 0 and closing at once leaves a loopback port with nothing listening.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val refused = manager.createSession().getAsync("http://127.0.0.1:$closedPort/", 100).first
        assertTrue(refused is DownloadResult.NotConnected, "$refused")
        // The slow response runs into the time-out and is reported as not connected, like the
        // refused port.
        val timedOut = manager.fileDownloader.getFile("$base/slow", dir / "slow", 2, progress())
        assertTrue(timedOut is DownloadResult.NotConnected, "$timedOut")
    }

    @Test
    fun `a self-signed server is refused until its certificate is accepted, or trusted by the enterprise`() = runBlocking {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val url = serve(HandshakeCertificates.Builder().heldCertificate(held).build()) { it.reply(200, "secure".toByteArray()) }
        val certificates = CertificateManagerImpl(settingsManager, EnterpriseConfigManager())
        val manager = DownloadManagerImpl(settingsManager, certificates, dir / "download")
        // Started undispatched, so the collector subscribes before the first request raises the
        // prompt.
        val prompt = async(start = CoroutineStart.UNDISPATCHED) { certificates.onUntrustedCertificatePrompt.events.first() }
        val refused = manager.createSession().getAsync(url, 100).first
        assertTrue(refused is DownloadResult.NotConnected, "$refused")
        // Accepting the prompted alias lets the second session through.
        certificates.acceptCertificate(prompt.await().alias, true)
        assertEquals("secure", manager.createSession().getAsync(url, 100).second.decodeToString())

        // The enterprise machine config lists the same certificate, so a manager with fresh
        // settings trusts the server without any prompt.
        val enterprise = EnterpriseConfigManager(TbeMachineConfig("https://127.0.0.1", listOf(held.certificate)))
        val trusting = DownloadManagerImpl(settingsManager, CertificateManagerImpl(settingsManager("other"), enterprise), dir / "download2")
        assertEquals("secure", trusting.createSession().getAsync(url, 100).second.decodeToString())
    }

    @Test
    fun `a manual HTTP proxy setting sends the requests through the proxy, with its credentials, and asks for them`() = runBlocking {
        val origin = serve { it.reply(200, "through the proxy".toByteArray()) }
        val seen = mutableListOf<String>()
        // The proxy answers 407 with a Basic challenge until the header matches user:secret, and
        // then forwards the absolute request URI to the origin.
        val proxy = serve { exchange ->
            if (exchange.requestHeaders.getFirst("Proxy-Authorization") != Credentials.basic("user", "secret")) {
                exchange.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"proxy\"")
                return@serve exchange.reply(407, byteArrayOf())
            }
            seen += exchange.requestURI.toString()
            // NO_PROXY makes the forward go straight to the origin.
            val connection = exchange.requestURI.toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
            exchange.reply(connection.responseCode, connection.inputStream.readBytes())
        }
        // The port is the digits after the last colon of the base URL.
        val proxyPort = proxy.substringAfterLast(':').toInt()
        // A manual HTTP proxy on the loopback address with no user yet, so the first request gets
        // 407.
        settingsManager.settings.update { it.copy(proxy = ProxySettings(ProxyType.HTTP, true, "127.0.0.1", "", proxyPort)) }
        // Subscribed undispatched, so the credentials request raised by the coming 407 is not
        // missed.
        val asked = async(start = CoroutineStart.UNDISPATCHED) { settingsManager.proxyCredentialsRequired.slot.events.first() }
        assertFalse(downloadManager().createSession().getAsync("$origin/feed.json", 100).first.isSuccessful)
        // The credentials request names the proxy and ends in :port.
        assertTrue(withTimeout(5_000) { asked.await() }.endsWith(":$proxyPort"))
        settingsManager.settings.update {
            it.copy(proxy = ProxySettings(ProxyType.HTTP, true, "127.0.0.1", "", proxyPort, ProxyAuthSettings("user")))
        }
        // With the user set but a wrong password, the proxy still refuses and the credentials are
        // asked for again.
        settingsManager.proxyPassword = "wrong"
        val askedAgain = async(start = CoroutineStart.UNDISPATCHED) { settingsManager.proxyCredentialsRequired.slot.events.first() }
        assertFalse(downloadManager().createSession().getAsync("$origin/feed.json", 100).first.isSuccessful)
        withTimeout(5_000) { askedAgain.await() }
        settingsManager.proxyPassword = "secret"
        val (result, body) = downloadManager().createSession().getAsync("$origin/feed.json", 100)
        assertTrue(result is DownloadResult.Downloaded, "$result")
        assertEquals("through the proxy", body.decodeToString())
        // Only the authorized request reached the origin; refused ones were never recorded.
        assertEquals(listOf("$origin/feed.json"), seen)
    }
}
