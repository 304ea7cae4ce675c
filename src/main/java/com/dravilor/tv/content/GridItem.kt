package com.dravilor.tv.content

/** A poster/card shared across every section. */
data class GridItem(
    val id: String,
    val name: String,
    val poster: String?,
    val year: String?,
    val epg: String? = null,
    val url: String? = null,
    val fallbackUrl: String? = null,
    val categoryId: String? = null,
    val section: Section? = null,
)
