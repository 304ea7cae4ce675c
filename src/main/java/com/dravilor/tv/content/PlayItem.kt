package com.dravilor.tv.content

/** Один воспроизводимый объект. */
data class PlayItem(
    val title: String,
    val url: String,
    val altUrl: String? = null,
    val epgId: String? = null,
    // ключ сохранённой позиции просмотра (для фильмов — vod:<id>)
    val progressKey: String? = null,
    val seriesId: String? = null,
    // id для списка недавних
    val recentId: String? = null,
)
