/*
 * Carries update availability, version, download location, checksum and size as serializable data.
 */
package com.dravilor.tv

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode to defaults, so available stays false.
 */
@Serializable
data class UpdateInfo(
    val available: Boolean = false,
    val version: String = "",
    val url: String = "",
    val sha256: String = "",
    val size: Long = 0L
)
