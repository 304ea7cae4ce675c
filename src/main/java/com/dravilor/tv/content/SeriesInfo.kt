/*
 * Combines a SeriesItem with a nullable backdrop, plot and genre, plus its season list.
 */
package com.dravilor.tv.content

data class SeriesInfo(
    val item: SeriesItem,
    val backdrop: String?,
    val plot: String?,
    val genre: String?,
    val seasons: List<Season>
)
