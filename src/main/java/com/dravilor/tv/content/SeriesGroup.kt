/*
 * Collects StoredEpisode entries under one series; the poster can be reassigned later.
 */
package com.dravilor.tv.content

class SeriesGroup(
    val id: String,
    val name: String,
    val categoryId: String,
    var poster: String?
) {
    val episodes = ArrayList<StoredEpisode>()
}
