/*
 * Checks that the language setting switches the global i18n bundle, and that untranslated messages
 * come out as written with their placeholders filled. i18n is process-wide, so back() resets it to
 * English after each test, and the second test restores the JVM's default locale.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.datamodel.Language
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.div
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Locale

class I18nTest {
    /**
     * The expected bundle class name for each language; mapOf keeps insertion order, so the loop
     * ends on English.
     */
    private val bundles = mapOf(
        Language.GERMAN to "Messages_de", Language.FRENCH to "Messages_fr", Language.KOREAN to "Messages_ko",
        Language.RUSSIAN to "Messages_ru", Language.CHINESE_SIMPLIFIED to "Messages_zh_CN",
        Language.ENGLISH to "Messages_en",
    )

    @AfterEach
    fun back() = setupLocale(Locale.ENGLISH)

    @Test
    fun `the language setting loads its bundle, and a message without a translation shows as written`(@TempDir dir: File) {
        // A keychain that stores nothing, needed only to build the settings manager.
        val keychain = object : Keychain {
            override val backend = "none"
            override fun writeToKeychain(key: String, secret: String, service: String) {}
            override fun fetchFromKeychain(key: String, service: String): String? = null
        }
        val settingsManager = SettingsManagerImpl(dir / "settings.json", StorageManagerImpl(dir / "storage.json"), keychain)
        try {
            for ((language, bundle) in bundles) {
                settingsManager.settings.update { it.copy(ui = UISettings(language)) }
                // The switch is not immediate, so this polls every 10 ms; withTimeout fails the
                // test after 5 seconds if the locale never changes.
                runBlocking { withTimeout(5000) { while (i18n.locale != language.locale) delay(10) } }
                assertEquals(bundle, i18n.resources.javaClass.simpleName, "$language")
                assertEquals("Removing the tool", i18n.tr("Removing the tool"), "$language")
                // For example, "Cannot update {0}: {1}" with "IDE" and "timeout" gives "Cannot
                // update IDE: timeout".
                assertEquals("Cannot update IDE: timeout", i18n.tr("Cannot update {0}: {1}", "IDE", "timeout"), "$language")
            }
        } finally {
            // Cancels the settings manager's coroutines so that nothing keeps running after the
            // test.
            settingsManager.cancel()
        }
    }

    @Test
    fun `a language with no bundle, on a system of that language, falls back to the messages as written`() {
        val system = Locale.getDefault()
        Locale.setDefault(Locale.JAPANESE)
        try {
            setupLocale(Locale.JAPANESE)
            assertEquals("Messages_en", i18n.resources.javaClass.simpleName)
            assertEquals("Cannot update IDE", i18n.tr("Cannot update {0}", "IDE"))
        } finally {
            Locale.setDefault(system)
        }
    }
}
