package com.dravilor.tv.content

import kotlinx.serialization.Serializable

/** Persisted shape: { pos: { key: Position }, recent: [ids] }. */
@Serializable
data class ProgressData(
    val pos: Map<String, Position> = emptyMap(),
    val recent: List<String> = emptyList()
)
