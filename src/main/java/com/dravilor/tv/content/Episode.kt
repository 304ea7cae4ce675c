/*
 * A single playable series episode, with its stream URL and optional details.
 */
package com.dravilor.tv.content

data class Episode(
    val id: String,
    val number: Int,
    val title: String,
    val plot: String?,
    val duration: String?,
    val poster: String?,
    val streamUrl: String
)
