package com.jetbrains.toolbox.i18n

import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n
import java.util.Locale
import java.util.MissingResourceException

/** The message bundles, `Messages_<language>` in this package; the messages are written in English. */
private const val MESSAGES = "com.jetbrains.toolbox.i18n.Messages"

/** Translates the messages shown to the user; [setupLocale] picks the language. */
val i18n: I18n = I18n(MESSAGES, Locale.ENGLISH, Messages_en::class.java.classLoader)

/** Switches the messages to [locale]; a language with no bundle of its own shows them as written. */
fun setupLocale(locale: Locale) {
    try {
        i18n.setLocale(locale)
    } catch (e: MissingResourceException) {
        Logger.warn { "No messages for $locale, they are shown as written" }
        i18n.setLocale(Locale.ENGLISH)
    }
}
