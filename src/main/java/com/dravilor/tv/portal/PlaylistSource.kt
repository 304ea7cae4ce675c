/*
 * Describes one playlist source as a serializable record, mapping the two flags to snake_case
 * keys.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; username and password stay null
 * when absent.
 */
@Serializable
data class PlaylistSource(
    val id: Long = 0,
    val name: String = "",
    val type: String = "xtream",
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("is_demo") val isDemo: Boolean = false,
    val url: String = "",
    val username: String? = null,
    val password: String? = null
)
