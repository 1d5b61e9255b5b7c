/*
 * Reads the name, version and date once from a build.properties resource, using defaults when the
 * resource or a key is missing, and derives display strings and an HTTP user agent from them.
 */
package com.jetbrains.toolbox

import java.util.Properties

object Build {
    private val properties = Properties().apply {
        Build::class.java.getResourceAsStream("/build.properties")?.use { load(it) }
    }

    val applicationName: String = properties.getProperty("name", "Tool Manager")
    val version: String = properties.getProperty("version", "0.0.0-SNAPSHOT")
    val buildDate: String = properties.getProperty("date", "")
    /**
     * Any version ending in SNAPSHOT counts as a snapshot build, including the default version.
     */
    val isSNAPSHOT: Boolean = version.endsWith("SNAPSHOT")

    val applicationFullNameVersion: String get() = "$applicationName $version"
    val applicationFullNameVersionBuildDate: String get() = "$applicationFullNameVersion ($buildDate)"
    /**
     * Spaces in the name become dashes. For example, Tool Manager 1.2 on Linux amd64 gives
     * Tool-Manager/1.2 (Linux; amd64).
     */
    val userAgent: String get() = "${applicationName.replace(' ', '-')}/$version (${System.getProperty("os.name")}; ${System.getProperty("os.arch")})"
}
