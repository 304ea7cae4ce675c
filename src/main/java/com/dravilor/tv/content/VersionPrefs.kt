package com.dravilor.tv.content

import com.dravilor.tv.Store

class VersionPrefs(private val store: Store, playlistId: Long) {
    private val key = "dravilor.versionFilter.$playlistId"
    /**
     * Stored as "seriesId=FILTER" lines. Malformed lines and ALL values are dropped on load.
     */
    private val data: MutableMap<String, VersionFilter> = (store.get(key) ?: "")
        .lines()
        .mapNotNull {
            val parts = it.split('=', limit = 2)
            if (parts.size != 2) return@mapNotNull null
            VersionFilter.values().firstOrNull { value ->
                value.name == parts[1] && value != VersionFilter.ALL
            }?.let { filter -> parts[0] to filter }
        }
        .toMap()
        .toMutableMap()

    /**
     * A series with no entry reads as ALL.
     */
    operator fun get(seriesId: String) = data[seriesId] ?: VersionFilter.ALL

    /** Moves the series to the next filter (ALL → DUB → LEG → ALL), saves it and returns it. */
    fun cycle(seriesId: String): VersionFilter =
        VersionFilter.values()[(get(seriesId).ordinal + 1) % VersionFilter.values().size].also { set(seriesId, it) }

    operator fun set(seriesId: String, filter: VersionFilter) {
        if (filter == VersionFilter.ALL) data.remove(seriesId) else data[seriesId] = filter
        // Keep at most 500 entries, dropping the oldest ones first.
        while (data.size > 500) data.remove(data.keys.first())
        store.set(key, data.entries.joinToString("\n") { "${it.key}=${it.value.name}" })
    }
}
