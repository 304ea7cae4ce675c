/*
 * Pairs a movie item with an optional plot, genre, duration, backdrop and trailer.
 */
package com.dravilor.tv.content

data class MovieInfo(
    val item: MovieItem,
    val plot: String?,
    val genre: String?,
    val duration: String?,
    val backdrop: String?,
    val trailer: String?,
)
