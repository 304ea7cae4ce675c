package com.dravilor.tv.content

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State and coordination for the catalog browse screen: categories, category items,
 * the search path, and parental filtering. The UI layer renders
 * {categories, items, loading, error} and forwards user intents.
 *
 * Concurrency: every public op bumps a monotonically increasing generation token; a
 * result is applied only if its token is still current, so a slow older request can
 * never clobber a newer one (e.g. a late category response after the user picked
 * another). Failures surface as `error`; only `SourceException` is caught here.
 */
class BrowseModel(
    private val source: ContentSource,
    private val library: Library? = null,
    adultTerms: List<String> = emptyList(),
) {
    private var generation = 0

    var section by mutableStateOf(Section.Live); private set
    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    var category by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<GridItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    private var adultIds = setOf<String>()

    private val adultName: (String) -> Boolean = adultMatcher(adultTerms)
    // In-memory catalog search: a per-section name index over the whole section,
    // fetched and indexed once, then reused for each query instead of re-fetching
    // the entire catalog.
    private val indexes = HashMap<Section, SearchIndex<GridItem>>()
    private val adultBySection = HashMap<Section, Set<String>>() // adult category ids per section

    // Adult (18+) categories and items are visible only once the parental lock is
    // unlocked; while locked they are filtered out both from the category row and from
    // every loaded list (by category id AND by name).
    private fun locked(): Boolean = library != null && !library.parental.isUnlocked

    /**
     * Switch to [next] and load its categories then the section root. The section's
     * categories are fetched ONCE (not per category row) and the adult ids derived
     * from them feed the chip row.
     */
    suspend fun open(next: Section) {
        val gen = ++generation
        section = next
        categories = emptyList(); items = emptyList(); category = null; error = null
        // The generation bump still cancels pending loads even though no grid is fetched here.
        if (next == Section.Search || next == Section.Settings) { loading = false; return } // no browse grid
        loading = true
        try {
            val rawCategories = categoriesOf(next)                       // single fetch
            // The category fetch suspends, so a newer open/pick/search may have started meanwhile;
            // a stale generation leaves state untouched.
            if (gen != generation) return
            // Adult ids are computed only while locked; when unlocked the set is empty and every
            // category stays in the row.
            adultIds = if (locked()) rawCategories.filter { adultName(it.name) }.map { it.id }.toSet()
            else emptySet()
            val real = rawCategories.filter { it.id !in adultIds }       // adult lanes only while unlocked
            categories = if (library != null)
                // These synthetic ids are recognised by load() and resolved from the library
                // instead of the source, so they exist only when a library is wired.
                listOf(Category(CAT_FAVORITES, "★ Favoritos"),
                       Category(CAT_CONTINUE, if (next == Section.Live) "Recentes" else "Continuar assistindo")) + real
            else real
            load(gen, categoryId = null)
        } catch (e: SourceException) {
            // Only the current generation reports; exceptions other than SourceException propagate
            // to the caller.
            if (gen == generation) { error = e.message; loading = false }
        }
    }

    /** Select a category ([categoryId] null = the section root). */
    suspend fun pick(categoryId: String?) {
        if (section == Section.Search || section == Section.Settings) return
        val gen = ++generation
        category = categoryId; loading = true; error = null
        try { load(gen, categoryId) } catch (e: SourceException) { if (gen == generation) { error = e.message; loading = false } }
    }

    /**
     * Catalog search. Each query searches a per-section name index built once from the
     * section's whole catalog. Adult items are filtered out while locked, and indexed
     * items are tagged with their section so the UI opens the right player. A section
     * whose fetch fails is skipped rather than aborting the whole search; `error` is set
     * only if NO section served.
     */
    suspend fun search(query: String) {
        if (section != Section.Search) return
        val gen = ++generation
        // Queries under two non-blank characters clear the grid without fetching, and the
        // generation bump still discards any slower search in flight.
        if (query.trim().length < 2) { items = emptyList(); loading = false; error = null; return }
        loading = true; error = null
        val hits = ArrayList<GridItem>()
        var served = 0
        var lastError: SourceException? = null
        for (sec in listOf(Section.Live, Section.Movies, Section.Series)) {
            try {
                hits += getIndex(sec).search(query, 200)
                served++
            } catch (e: SourceException) {
                lastError = e // keep searching the other sections
            }
        }
        // Indexes built during a superseded search stay cached; only the result list is discarded.
        if (gen != generation) return
        items = hits
        loading = false
        // Partial results show without an error; with no section served, items is empty and error
        // carries the last failure.
        if (served == 0) error = lastError?.message
    }

    /** Build (once, lazily) and cache the in-memory search index for a section. */
    private suspend fun getIndex(sec: Section): SearchIndex<GridItem> {
        // The adult filter runs once at build time, so a cached index keeps the lock state it was
        // built under until invalidate() clears it.
        indexes[sec]?.let { return it }
        val raw = all(sec)
        val vis = visible(sec, raw)                                           // adult filter reuses adultBySection
        // Tagging happens here only; items from load() keep the section the source gave them.
        val stored = vis.map { it.copy(section = sec) }                      // section set only on stored items
        return SearchIndex(stored) { it.name }.also { indexes[sec] = it }
    }

    fun invalidate() { indexes.clear(); adultBySection.clear() }

    private suspend fun categoriesOf(s: Section) = when (s) {
        Section.Live -> source.liveCategories()
        Section.Movies -> source.vodCategories()
        else -> source.seriesCategories()
    }

    /** All items of a section (no category filter), used for search, favorites and continue. */
    private suspend fun all(s: Section): List<GridItem> = when (s) {
        // The short EPG is asked for by stream id, as the panels key it.
        Section.Live -> source.liveStreams(null).map {
            GridItem(
                id = it.id, name = it.name, poster = it.logo, year = null,
                epg = it.id, url = it.streamUrl, fallbackUrl = it.streamUrlAlt,
                categoryId = it.categoryId,
            )
        }
        Section.Movies -> source.vodStreams(null).map {
            GridItem(
                id = it.id, name = it.name, poster = it.poster, year = it.year?.toString(),
                url = it.streamUrl, categoryId = it.categoryId,
            )
        }
        else -> source.series(null).map {
            GridItem(
                id = it.id, name = it.name, poster = it.poster, year = it.year?.toString(),
                categoryId = it.categoryId,
            )
        }
    }

    /** Items of the current section, limited to [categoryId] when it is set. */
    private suspend fun forCategory(s: Section, categoryId: String?): List<GridItem> = when (s) {
        Section.Live -> source.liveStreams(categoryId).map {
            GridItem(
                id = it.id, name = it.name, poster = it.logo, year = null,
                epg = it.id, url = it.streamUrl, fallbackUrl = it.streamUrlAlt,
                categoryId = it.categoryId,
            )
        }
        Section.Movies -> source.vodStreams(categoryId).map {
            GridItem(
                id = it.id, name = it.name, poster = it.poster, year = it.year?.toString(),
                url = it.streamUrl, categoryId = it.categoryId,
            )
        }
        else -> source.series(categoryId).map {
            GridItem(
                id = it.id, name = it.name, poster = it.poster, year = it.year?.toString(),
                categoryId = it.categoryId,
            )
        }
    }

    /** Drop adult items while locked (no-op when unlocked or no library is wired). */
    private suspend fun visible(s: Section, items: List<GridItem>): List<GridItem> {
        if (!locked()) return items
        // Per-section cache, separate from adultIds in open(); it is refilled only after
        // invalidate().
        val adult = adultBySection.getOrPut(s) {
            categoriesOf(s).filter { adultName(it.name) }.map { it.id }.toSet()
        }
        // Items are dropped by category id or by their own name, which catches adult items listed
        // under neutral categories.
        return items.filter { it.categoryId !in adult && !adultName(it.name) }
    }

    private suspend fun load(gen: Int, categoryId: String?) {        // load of a root, category, favorites or continue lane
        // Captured once so every fetch below uses the same section even if open() switches it
        // mid-load.
        val s = section
        val lib = library
        val pool = when {
            lib != null && categoryId == CAT_FAVORITES ->
                lib.favorites.ids(s).let { fav -> val byId = all(s).associateBy { it.id }; fav.mapNotNull { byId[it] } }
            lib != null && categoryId == CAT_CONTINUE ->
                if (s == Section.Live) lib.progress.pickRecent(all(s)) { it.id }
                else lib.progress.pickContinue(s == Section.Movies, all(s)) { it.id }
            else -> forCategory(s, categoryId)
        }
        val result = visible(s, pool)
        if (gen != generation) return
        items = result; loading = false
    }
}

/** Id reservado da categoria de favoritos do usuário. */
const val CAT_FAVORITES = "__fav"

/** Id reservado da fileira de continuar assistindo. */
const val CAT_CONTINUE = "__continue"
