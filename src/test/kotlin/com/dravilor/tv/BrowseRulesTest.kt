/*
 * Checks BrowseModel and the Library pieces directly, without any UI, against a fixed in-memory
 * catalogue and a map-backed store. Favorites, Progress and Parental all write into the one
 * MemoryStore. Progress reads its time from the mutable clock field, so a test can set the order
 * of saves by bumping it. Each test opens the model on a section before it picks a category or
 * searches. The Catalogue's gate map can hold a live load in flight, and its moviesFail switch
 * makes the movie section throw.
 */
package com.dravilor.tv

import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.Category
import com.dravilor.tv.content.ContentSource
import com.dravilor.tv.content.EpgEntry
import com.dravilor.tv.content.Favorites
import com.dravilor.tv.content.Library
import com.dravilor.tv.content.LiveItem
import com.dravilor.tv.content.MovieItem
import com.dravilor.tv.content.Parental
import com.dravilor.tv.content.Progress
import com.dravilor.tv.content.Section
import com.dravilor.tv.content.SeriesItem
import com.dravilor.tv.content.SourceException
import com.dravilor.tv.content.adultMatcher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Keeps every key and value in a plain HashMap, so data lasts only as long as this object. Reading
 * an absent key gives null, and set overwrites. The map is public so a test can inspect the raw
 * stored text, as the version-filter cap test does.
 */
class MemoryStore : Store {
    val map = HashMap<String, String>()
    override fun get(key: String) = map[key]
    override fun set(key: String, value: String) { map[key] = value }
}

/** The rules BrowseModel and the library rest on, over an in-memory catalogue. */
class BrowseRulesTest {
    /**
     * Serves fixed lists for every ContentSource call. Live category 9 is named as adult and holds
     * channel c. Channel b sits in the ordinary category 1 but carries a name the model is
     * expected to hide while locked.
     */
    private class Catalogue : ContentSource {
        /**
         * When a CompletableDeferred is stored under a category id, liveStreams for that id
         * suspends until the test completes it. A category with no entry loads at once.
         */
        val gate = HashMap<String, CompletableDeferred<Unit>>()
        /**
         * When true, vodStreams throws SourceException instead of returning, so a single section
         * fails while the others still answer.
         */
        var moviesFail = false
        override suspend fun liveCategories() = listOf(Category("1", "Notícias"), Category("9", "Adultos +18"))
        override suspend fun vodCategories() = listOf(Category("2", "Filmes"))
        override suspend fun seriesCategories() = listOf(Category("3", "Séries"))
        override suspend fun liveStreams(categoryId: String?): List<LiveItem> {
            gate[categoryId]?.await()
            // A null category returns all three channels. Otherwise only the channels whose
            // categoryId equals the requested one are returned.
            return listOf(LiveItem("a", "Jornal", null, "1", null, "u", null), LiveItem("b", "Hot Night Sexy", null, "1", null, "u", null),
                LiveItem("c", "Canal 18", null, "9", null, "u", null)).filter { categoryId == null || it.categoryId == categoryId }
        }
        override suspend fun vodStreams(categoryId: String?): List<MovieItem> {
            if (moviesFail) throw SourceException("filmes fora")
            return listOf(MovieItem("m1", "Jornada", null, "2", null, 2020, "u"), MovieItem("m2", "Outro", null, "2", null, null, "u"))
        }
        /**
         * Ignores the category and always returns the single series. Its name also contains
         * "Jornal", so it is a search hit alongside the live channel.
         */
        override suspend fun series(categoryId: String?) = listOf(SeriesItem("s1", "Jornal da Série", null, "3", null, null))
        /**
         * Guide and detail calls return an empty list or null here.
         */
        override suspend fun shortEpg(channelId: String) = emptyList<EpgEntry>()
        override suspend fun vodInfo(id: String) = null
        override suspend fun seriesInfo(id: String) = null
    }

    private val store = MemoryStore()
    private val source = Catalogue()
    /**
     * Progress calls the lambda on each save, so the time it records is whatever clock holds at
     * that moment.
     */
    private var clock = 1_000L
    /**
     * The 7 scopes favourites and progress in the store; a later Favorites(store, 8) is expected
     * to see none of it.
     */
    private val library = Library(Favorites(store, 7), Progress(store, 7) { clock }, Parental(store))
    /**
     * "hot" is passed to the model as an extra adult term.
     */
    private val model = BrowseModel(source, library, listOf("hot"))

    /**
     * The unlock is cleared through the type rather than this test's Parental instance, so without
     * this step it would carry into the next test.
     */
    @After fun lock() = Parental.resetSession()

    /**
     * Holds category 1's load at its gate, picks All in the meantime, then releases the older
     * load. Both loads would list only a, because b and c are hidden, so the null category is what
     * proves the later pick won.
     */
    @Test
    fun aStaleLoadNeverReplacesANewerOne() = runBlocking {
        model.open(Section.Live)
        source.gate["1"] = CompletableDeferred()
        val slow = launch { model.pick("1") }
        // Lets the launched pick run until it suspends at the gate, so pick(null) really starts
        // after it.
        yield()
        model.pick(null)
        source.gate.getValue("1").complete(Unit)
        slow.join()
        assertEquals(null, model.category)
        assertEquals(listOf("a"), model.items.map { it.id })
    }

    /**
     * While locked, the __fav and __continue lanes are followed only by category 1, and adult
     * category 9 and channel b are left out. Once a PIN is set and unlocked, a reopened Live
     * section lists all three channels.
     */
    @Test
    fun adultCategoriesAndNamesStayHiddenUntilUnlocked() = runBlocking {
        model.open(Section.Live)
        assertEquals(listOf("__fav", "__continue", "1"), model.categories.map { it.id })
        assertEquals(listOf("Jornal"), model.items.map { it.name })
        library.parental.setPin("1234")
        assertFalse(library.parental.unlock("0000"))
        assertTrue(library.parental.unlock("1234"))
        // The model is invalidated before reopening; only then is the live list expected to
        // include b and c.
        model.invalidate()
        model.open(Section.Live)
        assertEquals(listOf("a", "b", "c"), model.items.map { it.id })
        // A wrong PIN clears an earlier unlock.
        library.parental.unlock("9999")
        assertFalse(library.parental.isUnlocked)
    }

    /**
     * With movies throwing, "jorn" still returns the live hit and then the series hit, with no
     * error set; the movie Jornada is absent only because its load failed. A one-letter query
     * returns no items at all.
     */
    @Test
    fun searchSkipsAFailingSection() = runBlocking {
        model.open(Section.Search)
        source.moviesFail = true
        model.search("jorn")
        assertEquals(listOf("Jornal" to Section.Live, "Jornal da Série" to Section.Series), model.items.map { it.name to it.section })
        assertNull(model.error)
        model.search("j")
        assertTrue(model.items.isEmpty())
    }

    @Test
    fun searchWithNoSectionServedShowsTheError() = runBlocking {
        // Delegates to a fresh Catalogue but throws from all three list calls, so no section can
        // answer. The model here is built without an adult-term list.
        val failing = BrowseModel(object : ContentSource by Catalogue() {
            override suspend fun liveStreams(categoryId: String?): List<LiveItem> = throw SourceException("fora do ar")
            override suspend fun vodStreams(categoryId: String?): List<MovieItem> = throw SourceException("fora do ar")
            override suspend fun series(categoryId: String?): List<SeriesItem> = throw SourceException("fora do ar")
        })
        failing.open(Section.Search)
        failing.search("jornal")
        // When every section fails, the model's error holds the source's message.
        assertEquals("fora do ar", failing.error)
    }

    /**
     * m2 is favourited before m1, yet the favourites lane is expected to list m1 then m2.
     */
    @Test
    fun favouritesAndContinueLanes() = runBlocking {
        library.favorites.toggle(Section.Movies, "m2")
        library.favorites.toggle(Section.Movies, "m1")
        library.favorites.toggle(Section.Live, "a")
        model.open(Section.Movies)
        model.pick("__fav")
        assertEquals(listOf("m1", "m2"), model.items.map { it.id })
        // toggle returns the new state, which is false once m1 has been removed again.
        assertFalse(library.favorites.toggle(Section.Movies, "m1"))
        // A fresh Favorites over the same store and scope reads the removal back, so toggle stores
        // its change at once.
        assertEquals(listOf("m2"), Favorites(store, 7).ids(Section.Movies))
        assertTrue(Favorites(store, 8).ids(Section.Movies).isEmpty())

        // clock++ after each save spaces the saves out: m2 is saved at 1000, m1 at 1001 and the
        // episode at 1002.
        library.progress.save("vod:m2", 100, 5000); clock++
        library.progress.save("vod:m1", 200, 5000); clock++
        library.progress.save("series:s1:1:2", 300, 5000, series = "s1")
        model.pick("__continue")
        // The continue lane puts m1, saved at 1001, ahead of m2, saved at 1000, so the newest save
        // comes first.
        assertEquals(listOf("m1", "m2"), model.items.map { it.id })
        model.open(Section.Series)
        model.pick("__continue")
        // The episode was saved with series = "s1", so the Series section's continue lane shows
        // the series itself.
        assertEquals(listOf("s1"), model.items.map { it.id })
    }

    /**
     * 29 s into 5000 is not kept, while 90 s is kept, and it can be read back by a new Progress.
     * 4950 of 5000 is 50 s from the end, which is under the 60 s mark, so it is forgotten.
     */
    @Test
    fun progressKeepsSecondsDropsFinishedAndCaps() {
        val p = library.progress
        p.save("vod:x", 29, 5000)
        assertNull(p.resumeAt("vod:x"))
        p.save("vod:x", 90, 5000)
        assertEquals(90L, Progress(store, 7).resumeAt("vod:x"))
        // Under 60 s (or 5 %) from the end counts as finished and forgets the position.
        p.save("vod:x", 4950, 5000)
        assertNull(p.resumeAt("vod:x"))
        // After 201 saves, each one tick later, the oldest entry vod:1 is expected to be gone and
        // the newest kept, so fewer than 201 positions are stored.
        for (i in 1..201) { clock++; p.save("vod:$i", 60, 5000) }
        assertNull(p.resumeAt("vod:1"))
        assertEquals(60L, p.resumeAt("vod:201"))
        // After 31 recents, c1 is no longer returned, so at most 30 are kept. pickRecent returns
        // the matching items newest first: c31, then c30.
        for (i in 1..31) p.addRecent("c$i")
        assertEquals(listOf("c31", "c30"), p.pickRecent(listOf("c1", "c30", "c31")) { it })
    }

    /**
     * "XXX" and "+18" match without being passed in. The given phrase matches in any case inside a
     * longer name, but not as part of a longer word, so "Adulterio" and "quentinha" stay false.
     */
    @Test
    fun adultNamesMatchWholeWords() {
        val adult = adultMatcher(listOf("Noite Quente"))
        assertTrue(adult("Filmes XXX"))
        assertTrue(adult("Canais +18"))
        assertTrue(adult("A noite quente de sábado"))
        assertFalse(adult("Adulterio"))
        assertFalse(adult("Noite quentinha"))
    }
}
