package com.dravilor.tv.content

/** Um episódio: número, título e suas versões. */
class EpisodeRow(
    val number: Int,
    val title: String,
    /** Versões disponíveis para este episódio. */
    val versions: Map<Version, Episode>
)
