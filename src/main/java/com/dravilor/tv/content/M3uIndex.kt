/*
 * Collects M3uEntry values into live channels, movies and series groups, giving each entry a
 * running number that becomes its ID or ordering key. Categories are deduplicated by name within
 * each family ("live", "vod", "series"). Episodes are merged into one SeriesGroup per lowercased
 * series name. info() sorts a group's episodes and buckets them by season only when it is asked
 * for.
 */
package com.dravilor.tv.content

/** Índice de uma lista M3U mantido em memória: canais, filmes e séries (agrupadas por nome),
 *  com categorias separadas por tipo. Cada item guarda só o necessário para cartões, detalhe
 *  e URL de reprodução. */
class M3uIndex {
    val live = ArrayList<LiveItem>()
    val movies = ArrayList<MovieItem>()
    /**
     * Keyed by generated IDs "s0", "s1", … in insertion order, while seriesByName maps the
     * lowercased name to the same group.
     */
    internal val series = LinkedHashMap<String, SeriesGroup>()

    private val cats: Map<String, LinkedHashMap<String, Category>> = mapOf(
        "live" to LinkedHashMap(),
        "vod" to LinkedHashMap(),
        "series" to LinkedHashMap(),
    )
    private val seriesByName = HashMap<String, SeriesGroup>()
    private var count = 0

    /**
     * Holds, in order, live channels, movies, series groups and the total number of episodes.
     */
    val size: List<Int> get() = listOf(live.size, movies.size, series.size, series.values.sumOf { it.episodes.size })

    fun add(e: M3uEntry) {
        // The arrival position across all kinds serves as the movie/live ID and as the episode
        // tiebreak order.
        val i = count++
        val fam = when (e.kind) {
            EntryKind.EPISODE -> "series"; EntryKind.VOD -> "vod"; else -> "live"
        }
        // Episodes are filed under the first half of their group: "Séries: Action - Marvel" goes
        // to "Action".
        val raw = if (e.kind == EntryKind.EPISODE) splitSeriesGroup(e.group).first else e.group
        val catId = category(fam, raw)

        when (e.kind) {
            EntryKind.EPISODE -> {
                // Lowercasing merges "Show" and "SHOW", and the group keeps the first spelling it
                // sees.
                val key = (e.seriesName ?: e.group).lowercase()
                val s = seriesByName.getOrPut(key) {
                    SeriesGroup("s${series.size}", e.seriesName ?: e.group, catId, e.logo).also {
                        series[it.id] = it; seriesByName[key] = it
                    }
                }
                // A series without a poster takes the first later episode logo that is present.
                if (s.poster == null) s.poster = e.logo
                s.episodes += StoredEpisode(e.name, e.logo, e.url, e.season, e.episode, i)
            }
            EntryKind.VOD ->
                movies += MovieItem("$i", e.name, e.logo, catId, null, yearIn(e.name), streamUrl = e.url)
            EntryKind.LIVE ->
                live += LiveItem("$i", e.name, e.logo, catId, e.epgId, e.url, alternative(e.url))
        }
    }

    /**
     * getValue throws for any kind other than "live", "vod" or "series".
     */
    fun categories(kind: String): List<Category> = cats.getValue(kind).values.toList()
    internal fun seriesGroups(): List<SeriesGroup> = series.values.toList()
    internal fun group(id: String): SeriesGroup? = series[id]

    private fun category(kind: String, name: String): String {
        val m = cats.getValue(kind)
        // The ID is the family's first letter plus a count, so the third live category gets "l2".
        return m.getOrPut(name) { Category("${kind[0]}${m.size}", name) }.id
    }

    internal fun toItem(g: SeriesGroup) =
        SeriesItem(g.id, g.name, g.poster, g.categoryId, null, yearIn(g.name))

    internal fun info(id: String): SeriesInfo? {
        val g = group(id) ?: return null
        // A missing season sorts as 1 and a missing episode as 0, with arrival order breaking
        // ties.
        val eps = g.episodes.sortedWith(compareBy({ it.season ?: 1 }, { it.episode ?: 0 }, { it.order }))
        val bySeason = LinkedHashMap<Int, MutableList<Episode>>()
        for (e in eps) {
            val s = e.season ?: 1
            // Without an episode number, the episode takes its position in the season: the third
            // such entry gets 3.
            bySeason.getOrPut(s) { mutableListOf() }.add(
                Episode("${e.order}", e.episode ?: (bySeason[s]!!.size + 1), e.name, null, null, poster = e.logo, streamUrl = e.url)
            )
        }
        return SeriesInfo(toItem(g), null, null, null, seasons = bySeason.map { Season(it.key, it.value) })
    }
}
