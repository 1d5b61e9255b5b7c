package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The product metadata an IDE carries in its install folder (`product-info.json`). */
@Serializable
data class ProductInfo(
    val version: String,
    val buildNumber: String,
    val productCode: String,
    val svgIconPath: String? = null,
    val dataDirectoryName: String? = null,
)
