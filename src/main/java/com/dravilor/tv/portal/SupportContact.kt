/*
 * Serializable support contact record; every field has a default, so decoding accepts input with
 * any key missing.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.Serializable

@Serializable
data class SupportContact(
    val name: String = "",
    val whatsapp: String? = null,
    val email: String? = null,
)
