/*
 * Builds an M3uEntry from one `#EXTINF` line and the URL that follows it, using the URL path to
 * sort the entry into live, VOD or episode. For episodes, it reads season and episode numbers from
 * the title and takes the series name from there or from the group label. Small helpers split
 * series group labels, swap `.ts`/`.m3u8` and pull a year out of a name. indexFromText feeds a
 * whole text through M3uParser into an M3uIndex, and the parser also uses URL_LINE and NEWLINE.
 */
package com.dravilor.tv.content

import java.net.URI

/** Tamanho máximo aceito para a lista M3U (80 MB). */
const val M3U_MAX_BYTES = 80L * 1024 * 1024

internal val URL_LINE = Regex("^[a-z][a-z0-9+.-]*://", RegexOption.IGNORE_CASE)
private val ATTR = Regex("""([\w-]+)="([^"]*)"""")
/**
 * Group 1 is the text before the marker. Groups 2/3 hold the `S01E02` or `T01E02` form and groups
 * 4/5 the `1x02` form, so "Show S02E05" gives ("Show", 2, 5).
 */
private val SEASON_EPISODE =
    Regex("""^(.*?)[\s._-]*(?:[ST](\d{1,2})\s*E(\d{1,3})|\b(\d{1,2})x(\d{1,3}))\b""", RegexOption.IGNORE_CASE)
internal val NEWLINE = Regex("\r?\n|\r")

/** Constrói entrada a partir da linha `#EXTINF` (atributos + título) e da URL. */
fun parseEntry(extinf: String, url: String): M3uEntry {
    val attrs = HashMap<String, String>()
    ATTR.findAll(extinf).forEach { attrs[it.groupValues[1].lowercase()] = it.groupValues[2].trim() }
    // The comma search starts at the last quote so commas inside attribute values are skipped:
    // `tvg-name="A, B",Title` gives "Title".
    val comma = extinf.lastIndexOf('"').let { extinf.indexOf(',', if (it == -1) 0 else it) }
    val titleRaw = if (comma == -1) "" else extinf.substring(comma + 1).trim()
    // Falls back from the text after the comma to tvg-name, then to "Sem nome", then collapses
    // whitespace and caps the result at 500 characters.
    val title = titleRaw.ifEmpty { attrs["tvg-name"] ?: "" }.ifEmpty { "Sem nome" }
        .replace(Regex("\\s+"), " ").take(500)
    val kind = kindOf(url)
    val group = attrs["group-title"]?.ifEmpty { null } ?: "Outros"

    var season: Int? = null; var episode: Int? = null
    var seriesName = ""
    if (kind == EntryKind.EPISODE) {
        val m = SEASON_EPISODE.find(title)
        seriesName = m?.groupValues?.get(1)?.trim { it in " -._\t" } ?: ""
        // A title like "S01E02" leaves an empty name, so season and episode stay null and the name
        // comes from the second half of the group.
        if (m != null && seriesName.isNotEmpty()) {
            season = (m.groupValues[2].ifEmpty { m.groupValues[4] }).toInt()
            episode = (m.groupValues[3].ifEmpty { m.groupValues[5] }).toInt()
        } else seriesName = splitSeriesGroup(group).second
    }
    return M3uEntry(kind, title, attrs["tvg-logo"]?.ifEmpty { null }, group, attrs["tvg-id"]?.ifEmpty { null },
        url, if (kind == EntryKind.EPISODE) seriesName else null, season, episode)
}

/** `Séries: Action - Marvel` → ("Action", "Marvel"). Sem " - ": o nome vira categoria e série. */
fun splitSeriesGroup(group: String): Pair<String, String> {
    // Strips a "Séries:"/"Series |" prefix, and keeps the original label if nothing would remain.
    val g = group.replace(Regex("""^s[ée]ries?\s*[|:]\s*""", RegexOption.IGNORE_CASE), "").trim().ifEmpty { group }
    val idx = g.indexOf(" - ")
    // Requiring idx > 0 means a leading " - " does not split off an empty category.
    return if (idx > 0) g.substring(0, idx).trim() to g.substring(idx + 3).trim() else g to g
}

private fun kindOf(url: String): EntryKind {
    // If the URI cannot be parsed, the raw string is tested instead.
    val path = runCatching { URI(url).path }.getOrNull() ?: url
    val p = path.lowercase()
    return when {
        "/series/" in p -> EntryKind.EPISODE
        "/movie/" in p -> EntryKind.VOD
        // The order of checks matters: `/series/` and `/movie/` win, and a video extension counts
        // as VOD only outside `/live/`.
        Regex("""\.(mp4|mkv|avi|mov|m4v|wmv)$""").containsMatchIn(p) && "/live/" !in p -> EntryKind.VOD
        else -> EntryKind.LIVE
    }
}

/** Conveniência: parseia o texto inteiro num índice. */
fun indexFromText(text: String): M3uIndex = M3uIndex().also { idx ->
    M3uParser { idx.add(it) }.run { push(text); end() }
}

/** URL equivalente trocando `.ts`↔`.m3u8`; null se não houver nenhuma das duas extensões. */
internal fun alternative(url: String): String? = when {
    // Keeps the query string: "a.ts?x=1" becomes "a.m3u8?x=1".
    url.contains(Regex("""\.ts(\?.*)?$""", RegexOption.IGNORE_CASE)) ->
        url.replace(Regex("""\.ts(\?.*)?$""", RegexOption.IGNORE_CASE)) { ".m3u8" + it.groupValues[1] }
    url.contains(Regex("""\.m3u8(\?.*)?$""", RegexOption.IGNORE_CASE)) ->
        url.replace(Regex("""\.m3u8(\?.*)?$""", RegexOption.IGNORE_CASE)) { ".ts" + it.groupValues[1] }
    else -> null
}

/**
 * Only a parenthesised 19xx/20xx year counts: "Film (2015)" gives 2015.
 */
internal fun yearIn(name: String): Int? =
    Regex("\\(((?:19|20)\\d{2})\\)").find(name)?.groupValues?.get(1)?.toInt()
