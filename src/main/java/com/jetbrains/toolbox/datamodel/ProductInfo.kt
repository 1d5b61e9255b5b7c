/*
 * Serializable product metadata. The icon path and data directory name are optional and default to
 * null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProductInfo(
    val version: String,
    val buildNumber: String,
    val productCode: String,
    val svgIconPath: String? = null,
    val dataDirectoryName: String? = null,
)
