/*
 * Describes one series; every field except id and name may be null.
 */
package com.dravilor.tv.content

data class SeriesItem(
    val id: String,
    val name: String,
    val poster: String?,
    val categoryId: String?,
    val rating: Double?,
    val year: Int?
)
