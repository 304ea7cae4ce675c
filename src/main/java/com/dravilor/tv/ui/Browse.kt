package com.dravilor.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dravilor.tv.BuildConfig
import com.dravilor.tv.R
import com.dravilor.tv.Store
import com.dravilor.tv.Strings
import com.dravilor.tv.content.AppSettings
import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.CAT_CONTINUE
import com.dravilor.tv.content.CAT_FAVORITES
import com.dravilor.tv.content.Category
import com.dravilor.tv.content.ContentSource
import com.dravilor.tv.content.EpgEntry
import com.dravilor.tv.content.Favorites
import com.dravilor.tv.content.GridItem
import com.dravilor.tv.content.ImageSize
import com.dravilor.tv.content.Library
import com.dravilor.tv.content.ListMemory
import com.dravilor.tv.content.NowNext
import com.dravilor.tv.content.Parental
import com.dravilor.tv.content.PlayItem
import com.dravilor.tv.content.PlayRequest
import com.dravilor.tv.content.Progress
import com.dravilor.tv.content.SearchIndex
import com.dravilor.tv.content.Section
import com.dravilor.tv.content.hhmm
import com.dravilor.tv.content.imageUrl
import com.dravilor.tv.content.nowNext
import com.dravilor.tv.content.shiftEpg
import com.dravilor.tv.player.ErrorReporter
import kotlinx.coroutines.launch

/**
 * An opened list: sections, categories and the grid, with search, favourites, recents and
 * continue watching. Opens the detail screen, the player and the settings page.
 */
@Composable
fun BrowseScreen(
    playlistName: String,
    source: ContentSource,
    prefs: Store,
    cacheKey: Long,
    reporter: ErrorReporter,
    adultTerms: List<String>,
    deviceId: String,
    pinChallenger: suspend () -> String?,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val library = remember(cacheKey) { Library(Favorites(prefs, cacheKey), Progress(prefs, cacheKey), Parental(prefs)) }
    val model = remember(source) { BrowseModel(source, library, adultTerms) }
    val fav = remember(library) { FavState(library.favorites) }
    // One grid state and filter per section and category, kept while the list is open.
    val memory = remember(source) { ListMemory { ListState() } }
    val settings = remember(prefs) { AppSettings(prefs) }
    var playing by remember { mutableStateOf<PlayRequest?>(null) }
    var detail by remember { mutableStateOf<GridItem?>(null) }
    LaunchedEffect(model) { model.openSection(Section.Live) }

    // The guide, moved by the hours the settings page sets.
    val epg: suspend (String) -> List<EpgEntry> = { id -> shiftEpg(source.shortEpg(id), settings.epgOffset) }
    BackHandler(enabled = playing == null) { if (detail != null) detail = null else onClose() }

    playing?.let { request ->
        PlayerScreen(request, prefs, library.progress, epg, reporter, onExit = {
            playing = null
            // Recents, continue watching and favourites change while playing: reload those lanes.
            if (model.category == CAT_FAVORITES || model.category == CAT_CONTINUE) scope.launch { model.pick(model.category) }
        })
        return
    }
    detail?.let { item ->
        DetailScreen(item.section ?: model.section, item, source, prefs, cacheKey, library.favorites,
            onPlay = { playing = it }, onBack = { detail = null })
        return
    }

    Column(Modifier.fillMaxSize().background(Palette.bg).windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp)) {
        BrandHeader(subtitle = playlistName, trailing = {
            Spacer(Modifier.weight(1f))
            Focusable(color = Color.Transparent, padding = PaddingValues(6.dp), onClick = { scope.launch { model.openSettings() } }) {
                Image(painterResource(R.drawable.ic_gear), Strings.menuSettings, Modifier.size(28.dp))
            }
        })
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                Section.Live to Strings.menuLive, Section.Movies to Strings.menuMovies, Section.Series to Strings.menuSeries,
                Section.Search to Strings.menuSearch, Section.Settings to Strings.menuSettings,
            ).forEach { (s, label) ->
                Focusable(selected = model.section == s, color = Color.Transparent, onClick = {
                    scope.launch { if (s == Section.Settings) model.openSettings() else model.openSection(s) }
                }) { SectionLabel(label, model, s) }
            }
        }
        val openItem: (GridItem) -> Unit = { detail = it }
        val playLive: (List<GridItem>, Int) -> Unit = { list, i ->
            val queue = list.filter { it.url != null }
            playing = PlayRequest(
                queue.map { PlayItem(it.name, it.url!!, it.fallbackUrl, it.epg, recentId = it.id) },
                queue.indexOf(list[i]).coerceAtLeast(0), true,
            )
        }
        when (model.section) {
            Section.Settings -> SettingsPage(playlistName, prefs, library.parental, deviceId, pinChallenger, onAdultChange = model::invalidate)
            Section.Search -> SearchPage(model, memory.at(Section.Search, null), openItem, playLive)
            else -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                LazyColumn(Modifier.width(220.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    item { AllCategoriesItem(model, scope) }
                    val cats = model.categories
                    val rows = CategoryItemContent(cats, model, scope)
                    items(cats.size, key = CategoriesKeyAt({ it.id }, cats), contentType = CategoriesContentTypeAt(CategoriesNoContentType, cats)) { rows.Item(it) }
                }
                Column(Modifier.weight(1f)) {
                    val mem = memory.at(model.section, model.category)
                    Status(model, source, onRetry = { scope.launch { model.open(model.section) } })
                    OutlinedTextField(
                        mem.filter, { mem.filter = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(Strings.filterHint) }, colors = fieldColors(),
                    )
                    val shown = remember(model.items, mem.filter) { SearchIndex(model.items) { it.name }.refine(mem.filter) }
                    if (!model.loading && model.error == null && shown.isEmpty()) {
                        Text(Strings.emptyCategory, color = Palette.dim, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
                    }
                    if (model.section == Section.Live) LiveGrid(shown, fav, mem, source, settings, playLive)
                    else PosterGrid(shown, mem.grid, mem, openItem)
                }
            }
        }
    }
}

/** Loading (with the downloaded size of an M3U list) or the source's error with a retry. */
@Composable
private fun Status(model: BrowseModel, source: ContentSource, onRetry: () -> Unit) {
    if (model.loading) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Palette.foam)
        Spacer(Modifier.width(12.dp))
        val mb = source.loadedBytes / 1_048_576
        Text(if (source.loadedBytes > 0) Strings.downloading(mb) else Strings.loading, color = Palette.dim, fontSize = 16.sp)
    }
    model.error?.let {
        Text(it, color = Palette.danger, fontSize = 16.sp)
        ButtonRow { AppButton(Strings.retry, onRetry, primary = true) }
    }
}

/** Channel tiles; focusing one shows its "Agora" and "A seguir". */
@Composable
private fun LiveGrid(
    shown: List<GridItem>, fav: FavState, mem: ListState, source: ContentSource, settings: AppSettings,
    onPlay: (List<GridItem>, Int) -> Unit,
) {
    var focusedEpg by remember { mutableStateOf<String?>(null) }
    var guide by remember { mutableStateOf(NowNext(null, null)) }
    LaunchedEffect(focusedEpg) {
        guide = NowNext(null, null)
        val id = focusedEpg ?: return@LaunchedEffect
        guide = nowNext(runCatching { shiftEpg(source.shortEpg(id), settings.epgOffset) }.getOrDefault(emptyList()), System.currentTimeMillis())
    }
    guide.now?.let { Text("${Strings.epgNow}  ${hhmm(it.start)}–${hhmm(it.end)}  ${it.title}", color = Palette.text, fontSize = 15.sp, maxLines = 1) }
    guide.next?.let { Text("${Strings.epgNext}  ${hhmm(it.start)}  ${it.title}", color = Palette.dim, fontSize = 14.sp, maxLines = 1) }
    val tiles = LiveListItem(shown, fav, mem, { focusedEpg = it }, onPlay, shown)
    LazyVerticalGrid(GridCells.Adaptive(120.dp), Modifier.fillMaxSize(), mem.grid,
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(shown.size, key = LiveListKey({ _, it -> it.id }, shown), contentType = LiveListContentType(shown)) { tiles.Item(it) }
    }
}

/** Movie and series posters with their year; the search results with their kind. */
@Composable
private fun PosterGrid(shown: List<GridItem>, grid: LazyGridState, mem: ListState, onOpen: (GridItem) -> Unit, label: (GridItem) -> String? = { it.year }) {
    LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize(), grid,
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(shown.size, key = { "${shown[it].section}:${shown[it].id}" }) { i ->
            val item = shown[i]
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Focusable(restoreFocus(Modifier.fillMaxWidth().aspectRatio(2f / 3f), mem, item.id), padding = PaddingValues(4.dp),
                    onClick = { mem.focusId = item.id; onOpen(item) }) {
                    AsyncImage(imageUrl(item.poster, ImageSize.POSTER, BuildConfig.PORTAL_URL), item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Text(item.name, color = Palette.text, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                label(item)?.let { Text(it, color = Palette.dim, fontSize = 12.sp) }
            }
        }
    }
}

/** Buscar: channels, movies and series whose names hold every word typed. */
@Composable
private fun SearchPage(model: BrowseModel, mem: ListState, onOpen: (GridItem) -> Unit, onPlay: (List<GridItem>, Int) -> Unit) {
    var query by remember { mutableStateOf(mem.filter) }
    // The query whose search has finished; "Nada encontrado." waits for it.
    var searched by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    LaunchedEffect(query) {
        mem.filter = query
        model.search(query)
        searched = query
    }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().focusRequester(focus), singleLine = true,
        label = { Text(Strings.searchHint) }, colors = fieldColors())
    when {
        query.trim().length < 2 -> Text(Strings.searchMin, color = Palette.dim, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
        model.loading -> CircularProgressIndicator(Modifier.padding(16.dp), color = Palette.foam)
        model.error != null -> Text(model.error!!, color = Palette.danger, fontSize = 16.sp)
        searched == query && model.items.isEmpty() -> Text(Strings.searchNone, color = Palette.dim, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
    }
    val hits = model.items
    PosterGrid(hits, mem.grid, mem, onOpen = { item ->
        // A channel plays among the channels found; movies and series open their detail.
        if (item.section == Section.Live) hits.filter { it.section == Section.Live }.let { onPlay(it, it.indexOf(item)) } else onOpen(item)
    }, label = { Strings.kindLabel(it.section ?: Section.Live) })
}

/** The channel's logo, or its initials when it has none. */
@Composable
internal fun ChannelLogo(item: GridItem, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(item.name.take(2).uppercase(), color = Palette.dim, fontSize = 24.sp)
        if (item.poster != null) {
            AsyncImage(imageUrl(item.poster, ImageSize.LOGO, BuildConfig.PORTAL_URL), item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}

/** Gives the focus back to the tile that was opened, once, when the grid shows again. */
@Composable
internal fun restoreFocus(modifier: Modifier, mem: ListState, id: String): Modifier {
    if (mem.focusId != id) return modifier
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
        mem.focusId = null
    }
    return modifier.focusRequester(requester)
}

internal fun categoryLabel(c: Category): String = c.name
