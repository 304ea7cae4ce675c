/*
 * Delegates every ContentSource call to whichever source pick() settles on, probing the Xtream
 * side once under a mutex.
 */
package com.dravilor.tv.content

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Routes to [xtream] when its probe succeeds, otherwise to [fallback]. The choice is
 * made once, on the first request, and kept for later calls.
 */
class XtreamFirstSource(
    private val xtream: XtreamSource,
    private val fallback: ContentSource,
) : ContentSource {

    /**
     * Null until a probe ends; a non-SourceException from the probe leaves it null, so the next
     * call probes again.
     */
    private var chosen: ContentSource? = null
    private val lock = Mutex()

    /**
     * Counts only fallback bytes, so it reads 0 before a choice or when xtream wins.
     */
    override val loadedBytes: Long
        get() = if (chosen === fallback) fallback.loadedBytes else 0L

    /**
     * Holding the lock through the probe makes concurrent first callers wait instead of probing
     * twice.
     */
    private suspend fun pick(): ContentSource = lock.withLock {
        chosen ?: run {
            val next = try {
                // The result is discarded, so a first liveCategories() routed to xtream fetches
                // twice.
                xtream.liveCategories() // probe
                xtream
            } catch (_: SourceException) {
                fallback
            }
            chosen = next
            next
        }
    }

    override suspend fun liveCategories(): List<Category> = pick().liveCategories()
    override suspend fun liveStreams(categoryId: String?): List<LiveItem> = pick().liveStreams(categoryId)
    override suspend fun vodCategories(): List<Category> = pick().vodCategories()
    override suspend fun vodStreams(categoryId: String?): List<MovieItem> = pick().vodStreams(categoryId)
    override suspend fun vodInfo(id: String): MovieInfo? = pick().vodInfo(id)
    override suspend fun seriesCategories(): List<Category> = pick().seriesCategories()
    override suspend fun series(categoryId: String?): List<SeriesItem> = pick().series(categoryId)
    override suspend fun seriesInfo(id: String): SeriesInfo? = pick().seriesInfo(id)
    override suspend fun shortEpg(channelId: String): List<EpgEntry> = pick().shortEpg(channelId)
}
