/*
 * Shows the detail screen for one grid item. A LaunchedEffect keyed on the item and section
 * fetches movie or series info into local state, and the layout redraws from that state: backdrop,
 * poster, metadata line, plot and action buttons. For series, the fetched info goes to Episodes,
 * which groups it into seasons, keeps a per-series version filter through VersionPrefs and builds
 * the episode rows. Assistir and each episode row only build a PlayRequest and hand it to onPlay.
 * The meta and rating helpers format the metadata line.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dravilor.tv.Store
import com.dravilor.tv.Strings
import com.dravilor.tv.content.ContentSource
import com.dravilor.tv.content.Favorites
import com.dravilor.tv.content.GridItem
import com.dravilor.tv.content.ImageSize
import com.dravilor.tv.content.PlayItem
import com.dravilor.tv.content.PlayRequest
import com.dravilor.tv.content.Section
import com.dravilor.tv.content.SeasonRows
import com.dravilor.tv.content.SeriesInfo
import com.dravilor.tv.content.SourceException
import com.dravilor.tv.content.VersionPrefs
import com.dravilor.tv.content.displayRows
import com.dravilor.tv.content.displayTitle
import com.dravilor.tv.content.groupSeasons
import com.dravilor.tv.content.imageUrl
import java.util.Locale

/** Item detail: loads movie info (series → series info), shows backdrop + poster, metadata,
 *  Assistir/favorite/back, and for series the episode list with version/season filters. */
@Composable
fun DetailScreen(
    section: Section,
    item: GridItem,
    source: ContentSource,
    store: Store,
    activeId: Long,
    favorites: Favorites,
    onPlay: (PlayRequest) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on item.id and section, so opening another item rereads its favorite status instead of
    // keeping the old flag. The button replaces it with toggle's return value, so the label
    // follows what favorites reports.
    var fav by remember(item.id, section) { mutableStateOf(favorites.isFavorite(section, item.id)) }
    var notice by remember { mutableStateOf<String?>(null) }
    var plot by remember { mutableStateOf<String?>(null) }
    var backdrop by remember { mutableStateOf<String?>(null) }
    // Starts from item.year alone, or an empty string when the year is null, because meta drops
    // nulls. This lets the line render before any fetch finishes.
    var line by remember { mutableStateOf(meta(item.year)) }
    var series by remember { mutableStateOf<SeriesInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so "Carregando…" is already visible on the first frame, before the effect has
    // run.
    var loading by remember { mutableStateOf(true) }

    // Restarts whenever item or section changes. Only SourceException is caught and shown. If info
    // comes back null, the values stay as they were, so the line keeps its fallback from
    // item.year.
    LaunchedEffect(item.id, section) {
        // Set again on every restart so a new item shows the loading text while its info is
        // fetched.
        loading = true
        // Another item starts from its own fallback, with no earlier item's info or error.
        error = null; plot = null; backdrop = null; series = null; line = meta(item.year)
        try {
            if (section == Section.Movies) {
                source.vodInfo(item.id)?.let { info ->
                    plot = info.plot
                    backdrop = info.backdrop
                    // Example: year 2020, rating 7.46, genre "Drama" and duration "1h 50m" give
                    // "2020  ·  ★ 7.5  ·  Drama  ·  1h 50m". Any null or blank part is dropped
                    // together with its separator.
                    line = meta(info.item.year, rating(info.item.rating), info.genre, info.duration)
                }
            } else {
                source.seriesInfo(item.id)?.let { info ->
                    plot = info.plot
                    backdrop = info.backdrop
                    // This is the only place series becomes non-null. Setting it makes Episodes
                    // appear below the buttons and shrinks the poster to 120dp.
                    series = info
                    // Uses item.year when the series info has no year.
                    line = meta(info.item.year ?: item.year, rating(info.item.rating), info.genre)
                }
            }
        } catch (e: SourceException) { error = e.message }
        // Reached after success, after null info or after a caught SourceException, so in each of
        // those cases the loading text goes away.
        loading = false
    }

    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        // When imageUrl returns null, no backdrop is drawn. Otherwise the image is drawn at 0.18
        // alpha behind the Row, as a faint full-screen background.
        val backdropUrl = imageUrl(backdrop, ImageSize.BACKDROP, "https://cdn.example")
        if (backdropUrl != null) {
            AsyncImage(backdropUrl, null, Modifier.fillMaxSize().alpha(0.18f), contentScale = ContentScale.Crop)
        }
        Row(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(24.dp, 16.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The poster is narrower when series info is present, which leaves more width for the
            // episode list.
            AsyncImage(
                imageUrl(item.poster, ImageSize.POSTER, "https://cdn.example"), null,
                Modifier.width(if (series != null) 120.dp else 200.dp).aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(8.dp)).background(Palette.card),
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives this column all the width left after the poster and the 20dp
            // spacing.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(item.name, fontSize = 28.sp, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (line.isNotEmpty()) Text(line, fontSize = 16.sp, color = Palette.dim)
                if (loading) Text("Carregando…", fontSize = 16.sp, color = Palette.dim)
                error?.let { Text(it, fontSize = 16.sp, color = Palette.danger) }

                // For Movies, the full plot goes in a scrollable column with weight(1f, false), so
                // it can use the spare height without forcing the column to fill. For series, the
                // plot is cut to three lines to leave room for the episodes.
                plot?.let { text ->
                    if (section == Section.Movies) Column(
                        Modifier.weight(1f, false).verticalScroll(rememberScrollState()),
                    ) { Text(text, fontSize = 16.sp, color = Color.White) }
                    else Text(text, fontSize = 15.sp, color = Color.White, maxLines = 3,
                        overflow = TextOverflow.Ellipsis)
                }

                ButtonRow {
                    // Sends a one-item queue starting at index 0, with a progress key of the form
                    // "vod:<id>". The click does nothing when item.url is null. For Movies, the
                    // button is also disabled in that case.
                    AppButton("Assistir", {
                        val url = item.url
                        if (url != null) {
                            onPlay(PlayRequest(listOf(PlayItem(item.name, url, progressKey = "vod:${item.id}")), 0, false))
                        }
                    }, primary = true, autofocus = true, enabled = section != Section.Movies || item.url != null)
                    AppButton(if (fav) "★ Remover dos favoritos" else "★ Favoritar",
                        { fav = favorites.toggle(section, item.id) })
                    AppButton("Voltar", onBack)
                }

                notice?.let { Text(it, fontSize = 14.sp, color = Palette.dim) }

                series?.let {
                    // weight(1f) lets the episode area take whatever height remains below the
                    // buttons and the notice.
                    Episodes(it, item.id, store, activeId, onPlay, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Shows the version chip, the season chips and the filtered episode list for one series. When
 * seasonIndex points past the grouped seasons, for example when there are none, it returns before
 * drawing anything.
 */
@Composable
private fun Episodes(
    info: SeriesInfo, seriesId: String, store: Store, activeId: Long,
    onPlay: (PlayRequest) -> Unit, modifier: Modifier,
) {
    // The seasons are regrouped only when a different info instance arrives.
    val grouped = remember(info) { groupSeasons(info) }
    // Keyed on activeId, so a different active id reads and writes its own stored version choices.
    val prefs = remember(activeId) { VersionPrefs(store, activeId) }
    // Starts from the stored preference for this series and is reset when seriesId changes.
    var filter by remember(seriesId) { mutableStateOf(prefs.get(seriesId)) }
    // The MutableState itself is kept, not just its value, so SeasonItem gets the state object
    // while this code reads the index through it. It resets to the first season for a new series.
    val seasonState = remember(seriesId) { mutableStateOf(0) }
    val seasonIndex by seasonState
    val season = grouped.seasons.getOrNull(seasonIndex) ?: return
    // The rows are recomputed only when the season, the filter or the bilingual flag changes.
    val rows = remember(season, filter, grouped.bilingual) { displayRows(season, filter, grouped.bilingual) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chip row is drawn only when there is something to choose: a version filter, or more
        // than one season.
        if (grouped.bilingual || grouped.seasons.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (grouped.bilingual) item {
                    // Clicking calls prefs.cycle, and its result becomes the shown filter, so the
                    // chip text and the rows follow the stored choice.
                    FocusGroup(remember { FocusRequester() }, true) { focused ->
                        Row(
                            Modifier.clip(RoundedCornerShape(20.dp))
                                .background(if (focused) Palette.accent else Palette.card)
                                .clickable { filter = prefs.cycle(seriesId); }.padding(14.dp, 8.dp),
                        ) { Text("★ ${Strings.versionFilter(filter)}", color = Color.White) }
                    }
                }
                if (grouped.seasons.size > 1) {
                    // SeasonItem is called once per composition. The value it returns is invoked
                    // for each season with the lazy item scope and that season's index.
                    val chip = SeasonItem(grouped.seasons, seasonState)
                    items(grouped.seasons.size) { chip(this, it) }
                }
            }
        }
        // The list below is still composed when this shows; it simply has no rows.
        if (rows.isEmpty()) Text(Strings.noEpisodesInFilter(filter), fontSize = 16.sp, color = Palette.dim)

        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // versionCount is the number of rows that share this row's season and number under the
            // current filter. For example, two rows for season 1, episode 3 give 2 on both. The
            // count scans every row for each item.
            itemsIndexed(rows) { i, ep ->
                val versionCount = rows.count { it.season == ep.season && it.number == ep.number }
                // Only the first row asks for initial focus, so focus lands at the top of the
                // list.
                FocusGroup(remember { FocusRequester() }, autofocus = i == 0) { focused ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                            .background(if (focused) Palette.accent else Palette.card)
                            .clickable {
                                // The whole filtered list is sent as a queue starting at the
                                // clicked row, so playback can move on to the following rows.
                                // Versions of the same episode get the same key, within this series.
                                onPlay(PlayRequest(rows.map { r ->
                                    PlayItem(
                                        displayTitle(r,
                                            rows.count { it.season == r.season && it.number == r.number }),
                                        r.episode.streamUrl, progressKey = "series:$seriesId:${r.season}:${r.number}",
                                        seriesId = seriesId,
                                    )
                                }, i, false))
                            }.padding(12.dp, 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(displayTitle(ep, versionCount), fontSize = 15.sp, color = Color.White)
                            // This hint appears only when the same episode shows up more than once
                            // under the current filter.
                            if (versionCount > 1) Text(
                                Strings.showAllVersions(versionCount) + "  ⌄", fontSize = 12.sp,
                                color = if (focused) Color.White else Palette.accent,
                            )
                        }
                        // Passes an empty third argument and trims the result, so any whitespace
                        // that episodeLabel leaves around the label is removed.
                        Text(Strings.episodeLabel(ep.season, ep.number, "").trim(), fontSize = 13.sp,
                            color = if (focused) Color.White else Palette.dim)
                    }
                }
            }
        }
    }
}

/**
 * Example: meta(2021, null, "", "Ação") gives "2021  ·  Ação". The null is removed first, then the
 * blank string after toString.
 */
private fun meta(vararg parts: Any?) =
    parts.filterNotNull().map { it.toString() }.filter { it.isNotBlank() }.joinToString("  ·  ")
/**
 * A null rating stays null, so meta leaves it out. Locale.US keeps a dot as the decimal separator,
 * so 8.04 becomes "★ 8.0".
 */
private fun rating(r: Double?) = r?.let { "★ ${"%.1f".format(Locale.US, it)}" }

/** A season chip's text. */
internal fun seasonLabel(s: SeasonRows) = Strings.season(s.number)

/** One line of text in a list row. */
@Composable
internal fun RowLabel(text: String, modifier: Modifier, color: Color) =
    Text(text, modifier, color = color, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
