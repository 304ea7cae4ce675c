/*
 * Serializable message record; id must always be present, while an absent title or body decodes as
 * an empty string.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.Serializable

@Serializable
data class TvMessage(
    val id: Long,
    val title: String = "",
    val body: String = "",
)
