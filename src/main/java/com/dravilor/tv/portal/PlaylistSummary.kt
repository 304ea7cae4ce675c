/*
 * Serializable playlist record; each field has a default, so JSON lacking a key decodes to that
 * default.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistSummary(
    val id: Long = 0,
    val name: String = "",
    val type: String = "xtream",
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("is_demo") val isDemo: Boolean = false,
)
