package com.dravilor.tv.content

import kotlinx.serialization.Serializable

/** Позиция просмотра: t — место, d — длительность, at — момент сохранения, series — id сериала. */
@Serializable
data class Position(val t: Long, val d: Long, val at: Long, val series: String? = null)
