package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.Language
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Locale

class I18nTest {
    private val bundles = mapOf(
        Language.ENGLISH to "Messages_en", Language.GERMAN to "Messages_de", Language.FRENCH to "Messages_fr",
        Language.KOREAN to "Messages_ko", Language.RUSSIAN to "Messages_ru",
        Language.CHINESE_SIMPLIFIED to "Messages_zh_CN",
    )

    @AfterEach
    fun back() = setupLocale(Locale.ENGLISH)

    @Test
    fun `each language loads its bundle and shows a message without a translation as written`() {
        for ((language, bundle) in bundles) {
            setupLocale(language.locale)
            assertEquals(bundle, i18n.resources.javaClass.simpleName, "$language")
            assertEquals(language.locale, i18n.locale)
            assertEquals("Removing the tool", i18n.tr("Removing the tool"), "$language")
            assertEquals("Cannot update IDE: timeout", i18n.tr("Cannot update {0}: {1}", "IDE", "timeout"), "$language")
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
