package com.dravilor.tv.content

/** Version marks in episode titles: "[DUB]", "Dublado", "(Leg)", "Legendado"… */
private val DUB_MARK = Regex("""[\[(]?\b(dub|dublad[oa]s?)\b[\])]?""", RegexOption.IGNORE_CASE)
private val LEG_MARK = Regex("""[\[(]?\b(leg|legendad[oa]s?)\b[\])]?""", RegexOption.IGNORE_CASE)

/** The version a title is marked with; null when it has no mark. */
fun versionOf(title: String): Version? = when {
    LEG_MARK.containsMatchIn(title) -> Version.LEG
    DUB_MARK.containsMatchIn(title) -> Version.DUB
    else -> null
}

/**
 * Folds each season's episodes into rows, one per episode number, holding that episode's
 * versions. An unmarked episode counts as dubbed, the lists' default. Bilingual when any
 * episode of the series carries a version mark.
 */
fun groupSeasons(info: SeriesInfo): Grouped {
    val bilingual = info.seasons.any { s -> s.episodes.any { versionOf(it.title) != null } }
    val seasons = info.seasons.map { season ->
        val rows = ArrayList<Pair<Int, LinkedHashMap<Version, Episode>>>()
        for (ep in season.episodes) {
            val version = versionOf(ep.title) ?: Version.DUB
            // A second episode with the same number and version starts a row of its own.
            val row = rows.firstOrNull { it.first == ep.number && version !in it.second }
                ?: (ep.number to LinkedHashMap<Version, Episode>()).also { rows += it }
            row.second[version] = ep
        }
        SeasonRows(season.number, rows.map { (number, versions) ->
            val title = versions.values.first().title
            EpisodeRow(number, title.replace(DUB_MARK, "").replace(LEG_MARK, "").replace(Regex("\\s+"), " ").trim()
                .trim('-', '·', ' ').ifEmpty { title }, versions)
        })
    }
    return Grouped(seasons, bilingual)
}

/**
 * The rows a season shows: every version of each episode (dubbed first) under ALL, only the
 * chosen version under DUB or LEG, and one plain row per episode when the series is not bilingual.
 */
fun displayRows(season: SeasonRows, filter: VersionFilter, bilingual: Boolean): List<DisplayRow> =
    season.rows.flatMapIndexed { i, row ->
        val versions = when {
            !bilingual -> return@flatMapIndexed listOf(DisplayRow(i, season.number, row.number, row.title, null, row.versions.values.first()))
            filter == VersionFilter.DUB -> listOf(Version.DUB)
            filter == VersionFilter.LEG -> listOf(Version.LEG)
            else -> Version.values().toList()
        }
        versions.mapNotNull { v -> row.versions[v]?.let { DisplayRow(i, season.number, row.number, row.title, v, it) } }
    }

/** A row's title; with [count] rows for the same episode, the version tells them apart. */
fun displayTitle(row: DisplayRow, count: Int): String = when {
    count > 1 && row.version == Version.DUB -> "${row.title} (Dublado)"
    count > 1 && row.version == Version.LEG -> "${row.title} (Legendado)"
    else -> row.title
}
