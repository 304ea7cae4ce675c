/*
 * Immutable movie record; only id, name and stream URL are required.
 */
package com.dravilor.tv.content

data class MovieItem(
    val id: String,
    val name: String,
    val poster: String?,
    val categoryId: String?,
    val rating: Double?,
    val year: Int?,
    val streamUrl: String,
)
