package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import java.security.KeyStore
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NetworkStartTest {
    @Test
    fun `the started program trusts the keystore of its settings and cleans its download directory`() {
        val data = StandardPaths.appLocalDataLocationFile.apply { mkdirs() }
        val keystore = data / "start-test.p12"
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("start-test", HeldCertificate.Builder().build().certificate)
            keystore.outputStream().use { store(it, "pw".toCharArray()) }
        }
        val settings = data / "settings.json"
        settings.writeText("""{"network": {"keystore": {"location": "${keystore.absolutePath}", "password": "pw"}}}""")
        val leftover = (data / "download" / "old.part").apply { parentFile.mkdirs(); writeText("-"); setLastModified(0) }
        try {
            assertNotNull(ToolboxEntry.startToolbox(arrayOf()))
            Thread.sleep(500)
            assertTrue((logsDirectory / "toolbox.log").readText().contains("Trusting certificate start-test"))
            assertFalse(leftover.exists())
        } finally {
            settings.delete()
            keystore.delete()
        }
    }
}
