/*
 * Holds a device status payload decoded from JSON by kotlinx.serialization, with SerialName
 * mapping snake_case keys onto the Kotlin properties.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode: an empty object gives status
 * "inactive", no playlists and null optional fields.
 */
@Serializable
data class StatusResponse(
    @SerialName("device_id") val deviceId: String = "",
    val status: String = "inactive",
    @SerialName("is_free") val isFree: Boolean = false,
    @SerialName("is_trial") val isTrial: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    val playlists: List<PlaylistSummary> = emptyList(),
    @SerialName("default_playlist_id") val defaultPlaylistId: Long? = null,
    val notice: String? = null,
    val support: SupportContact? = null,
    val pin: String? = null,
    @SerialName("adult_terms") val adultTerms: List<String> = emptyList(),
)
