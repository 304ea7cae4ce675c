/*
 * Serializable holder of five optional strings, each null by default so any can be left out.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.Serializable

@Serializable
data class LogContext(
    val host: String? = null,
    val code: String? = null,
    val source: String? = null,
    val screen: String? = null,
    val symptom: String? = null
)
