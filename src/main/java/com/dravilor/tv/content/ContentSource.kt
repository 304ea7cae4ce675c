/*
 * Declares the suspend calls a catalogue backend must provide. These are category lists, item
 * lists with an optional category id, a per-channel short EPG, and detail lookups for movies and
 * series.
 */
package com.dravilor.tv.content

interface ContentSource {
    suspend fun liveCategories(): List<Category>
    suspend fun vodCategories(): List<Category>
    suspend fun seriesCategories(): List<Category>

    /**
     * The category id defaults to null; implementers decide what null selects.
     */
    suspend fun liveStreams(categoryId: String? = null): List<LiveItem>
    suspend fun vodStreams(categoryId: String? = null): List<MovieItem>
    suspend fun series(categoryId: String? = null): List<SeriesItem>

    suspend fun shortEpg(channelId: String): List<EpgEntry>
    /** null when the source has no such id. */
    suspend fun vodInfo(id: String): MovieInfo?
    suspend fun seriesInfo(id: String): SeriesInfo?

    /** Bytes carregados (0 por padrão). */
    val loadedBytes: Long get() = 0
}
