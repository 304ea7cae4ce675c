package com.dravilor.tv.content

/** A poster/card shared across every section. */
data class GridItem(
    val id: String,
    val name: String,
    val image: String?,
    val subtitle: String?,
    val epgId: String? = null,
    val url: String? = null,
    val altUrl: String? = null,
    val categoryId: String? = null,
    val kind: Section? = null,
)
