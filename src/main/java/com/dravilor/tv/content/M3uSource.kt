/*
 * Serves live, movie and series listings from one M3U playlist at url. Every query calls load,
 * which streams the playlist once under a mutex, feeds each chunk to an M3uParser that fills an
 * M3uIndex, and caches that index. Download progress is held in Compose state, so observers of
 * loadedBytes see it change during the first load.
 */
package com.dravilor.tv.content

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class M3uSource(
    private val url: String,
    private val streamer: ListStreamer = OkHttpListStreamer(),
    private val maxBytes: Long = M3U_MAX_BYTES,
) : ContentSource {

    /**
     * Null until a load completes; if streaming throws, it stays null and the next call retries.
     */
    private var index: M3uIndex? = null
    private val lock = Mutex()

    // Bytes downloaded so far while loading.
    private var loaded by mutableLongStateOf(0L)

    override val loadedBytes: Long
        get() = loaded

    /**
     * The mutex makes concurrent first callers wait for a single download instead of each fetching
     * the playlist.
     */
    suspend fun load(): M3uIndex = lock.withLock {
        index?.let { return@withLock it }
        val built = M3uIndex()
        val parser = M3uParser { built.add(it) }
        streamer.stream(url, maxBytes, { loaded = it }) { parser.push(it) }
        parser.end()
        index = built
        built
    }

    override suspend fun liveCategories() = load().categories("live")
    override suspend fun liveStreams(categoryId: String?): List<LiveItem> =
        load().live.filter { categoryId.isNullOrEmpty() || it.categoryId == categoryId }
    override suspend fun vodCategories() = load().categories("vod")
    override suspend fun vodStreams(categoryId: String?): List<MovieItem> =
        load().movies.filter { categoryId.isNullOrEmpty() || it.categoryId == categoryId }
    override suspend fun vodInfo(id: String) =
        load().movies.firstOrNull { it.id == id }?.let { MovieInfo(it, null, null, null, null, null) }
    override suspend fun seriesCategories() = load().categories("series")
    override suspend fun series(categoryId: String?): List<SeriesItem> {
        val idx = load()
        return idx.seriesGroups()
            .map { idx.toItem(it) }
            .filter { categoryId.isNullOrEmpty() || it.categoryId == categoryId }
    }
    override suspend fun seriesInfo(id: String) = load().info(id)
    override suspend fun shortEpg(channelId: String): List<EpgEntry> = emptyList()
}
