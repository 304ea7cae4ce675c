/*
 * Serializable record of a device's model, firmware, OS and codec support flags.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a codec flag is absent it defaults to "nao", and mseHevc uses the mse_hevc key.
 */
@Serializable
data class Diagnostics(
    val model: String? = null,
    val firmware: String? = null,
    val os: String? = null,
    val avc: String = "nao",
    val hevc: String = "nao",
    val hevc10: String = "nao",
    @SerialName("mse_hevc") val mseHevc: String = "nao"
)
