/*
 * Bundles an episode with its season, number, title and an optional fallback Version.
 */
package com.dravilor.tv.content

class QueueItem(
    val episode: Episode,
    val season: Int,
    val number: Int,
    val title: String,
    val fallback: Version?
)
