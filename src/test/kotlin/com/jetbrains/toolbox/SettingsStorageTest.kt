/*
 * Starts SettingsManagerImpl and StorageManagerImpl over a temporary directory, as one start of
 * the program would, changes them, then starts them again to read the files back. Writes happen in
 * the background, so eventually polls a file until it matches. A manager is cancelled before the
 * next start reads the same file. The keychain sits in the same directory, which lets the proxy
 * password survive a restart.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsStorageTest {
    private val dir: File = Files.createTempDirectory("settings").toFile()
    private val settingsFile = dir / "settings.json"
    private val storageFile = dir / "storage.json"

    /** One start of the program's settings part, joined as createToolboxServices joins it. */
    private fun start() = SettingsManagerImpl(settingsFile, StorageManagerImpl(storageFile), KeychainImpl(KeychainBackend(dir / "keychain")))

    /**
     * Polls up to 100 times at 50 ms, about 5 s; a missing file counts as empty text.
     */
    private fun eventually(file: File, check: (String) -> Boolean): String {
        repeat(100) {
            val text = if (file.exists()) file.readText() else ""
            if (check(text)) return text
            Thread.sleep(50)
        }
        error("$file never matched: ${file.readText()}")
    }

    @Test
    fun `a change is written and read back by the next start`() {
        val first = start()
        assertTrue(first.isFirstRun)
        first.settings.update { it.copy(autostart = false, update = it.update.copy(installAutomatically = false)) }
        // The settings file puts a space after the colon, unlike the state file checked below.
        eventually(settingsFile) { it.contains("\"installAutomatically\": false") }
        // Stops the first manager before the second one reads the file.
        first.cancel()
        val second = start()
        assertFalse(second.isFirstRun)
        assertFalse(second.settings.value.autostart)
        assertFalse(second.settings.value.update.installAutomatically)
        second.cancel()
    }

    @Test
    fun `a broken section falls back to its defaults, the others stay and the file is kept aside`() {
        // update is a string instead of an object, so only that section is expected to fall back;
        // the port string "3128" is still read as 3128.
        val broken = """{"autostart": false, "update": "no object", "shellScripts": {"enabled": false}, "proxy": {"type": "HTTP", "port": "3128", "enabled": true}}"""
        settingsFile.writeText(broken)
        val settings = start().settings.value
        assertEquals(UpdateSettings(), settings.update)
        assertFalse(settings.autostart)
        assertFalse(settings.shellScripts.enabled)
        assertEquals(3128, settings.proxy.port)
        assertTrue(settings.proxy.enabled)
        // The unreadable text is kept whole in settings.json.bak.
        assertEquals(broken, File("$settingsFile.bak").readText())
    }

    @Test
    fun `the proxy password goes to the keychain, not to the settings file`() {
        val first = start()
        first.proxyPassword = "s3cret"
        first.settings.update { it.copy(proxy = it.proxy.copy(auth = ProxyAuthSettings("someone"))) }
        // Waits until the user name is written, then checks that the password is not in that same
        // text.
        assertFalse(eventually(settingsFile) { it.contains("someone") }.contains("s3cret"))
        first.cancel()
        // A new manager gets the password back from the keychain file.
        assertEquals("s3cret", start().proxyPassword)
    }

    @Test
    fun `the state file records the first run and the last started version`() {
        val storage = StorageManagerImpl(storageFile)
        storage.checkLastStartedVersion()
        // The state file counts as written once it holds the current version.
        val state = Json.parseToJsonElement(eventually(storageFile) { it.contains(Build.version) }).jsonObject
        val firstRun = state["firstRunDate"]!!.jsonPrimitive.content
        assertTrue(Instant.parse(firstRun) <= Instant.now())
        storage.cancel()
        // The first-run date stays the same through a new start.
        assertEquals(firstRun, StorageManagerImpl(storageFile).storage.value.firstRunDate)
        // An install-mode storage over a fresh file is expected to have no first-run date.
        assertEquals(null, StorageManagerImpl(dir / "install.json", isInstall = true).storage.value.firstRunDate)
    }

    @Test
    fun `onboarding progress and accepted licences are kept in the state file`() {
        val storage = StorageManagerImpl(storageFile)
        val onboarding = OnboardingManagerImpl(storage)
        assertFalse(onboarding.technicalOnboardingFinished.value)
        onboarding.saveCurrentTechnicalStep(2)
        storage.setLicenseAgreementAccepted("<html>terms</html>")
        // The state file is compact JSON. The licence is stored by hash, so only the start of the
        // hash list is matched.
        eventually(storageFile) { it.contains("\"currentTechnicalStep\":2") && it.contains("acceptedLicenseAgreementHashes\":[\"") }
        storage.cancel()
        val next = StorageManagerImpl(storageFile)
        assertEquals(2, OnboardingManagerImpl(next).currentTechnicalStep.value)
        assertTrue(next.isLicenseAgreementAccepted("<html>terms</html>"))
        // A different text must not count as accepted.
        assertFalse(next.isLicenseAgreementAccepted("<html>other terms</html>"))
    }
}
