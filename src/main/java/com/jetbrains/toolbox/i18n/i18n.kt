/*
 * Holds one shared translator for the Messages bundle, which starts in English, and switches its
 * locale; a locale with no bundle falls back to English with a warning.
 */
package com.jetbrains.toolbox.i18n

import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n
import java.util.Locale
import java.util.MissingResourceException

private const val MESSAGES = "com.jetbrains.toolbox.i18n.Messages"

val i18n: I18n = I18n(MESSAGES, Locale.ENGLISH, Messages_en::class.java.classLoader)

fun setupLocale(locale: Locale) {
    try {
        i18n.setLocale(locale)
    } catch (e: MissingResourceException) {
        Logger.warn { "No messages for $locale, they are shown as written" }
        i18n.setLocale(Locale.ENGLISH)
    }
}
