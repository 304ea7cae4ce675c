/*
 * Serializable wrapper for a single required pin string, which has no default.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.Serializable

@Serializable
data class PinResponse(
    val pin: String
)
