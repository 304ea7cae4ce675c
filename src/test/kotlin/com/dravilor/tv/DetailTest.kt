/*
 * Covers the movie and series detail screens in the running app and, separately, the rules for
 * grouping episodes by version and the saved per-series version filter. The UI tests add an Xtream
 * list and launch. They then read the favourite and the filter back through a PrefsStore keyed by
 * the list's id, confirming the app stored them. The rule tests build SeriesInfo from episodes
 * whose titles carry dub or subtitle tags, and check how groupSeasons, displayRows and
 * displayTitle fold, filter and name them.
 */
package com.dravilor.tv

import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dravilor.tv.content.Episode
import com.dravilor.tv.content.Favorites
import com.dravilor.tv.content.Season
import com.dravilor.tv.content.Section
import com.dravilor.tv.content.SeriesInfo
import com.dravilor.tv.content.SeriesItem
import com.dravilor.tv.content.Version
import com.dravilor.tv.content.VersionFilter
import com.dravilor.tv.content.VersionPrefs
import com.dravilor.tv.content.displayRows
import com.dravilor.tv.content.displayTitle
import com.dravilor.tv.content.groupSeasons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Movie and series detail, against both stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DetailTest : StandIns() {
    @get:Rule val rule = appRule()
    /**
     * A getter, so each use builds a new PrefsStore over the application context and reads what
     * the app has stored so far.
     */
    private val prefs get() = PrefsStore(ApplicationProvider.getApplicationContext())

    @Test
    fun movieShowsItsInfoTogglesTheFavouriteAndGoesBack() {
        val list = addList("xtream")
        launchApp(portal.url).use {
            rule.waitText("Filmes").performClick()
            rule.tile("Corrida Final (2021)").performClick()
            // Year, rating, genre and duration are joined by dots, with the duration as hh:mm:ss.
            rule.waitText("2021  ·  ★ 7.3  ·  Ação  ·  00:02:00")
            rule.waitText("Um piloto aposentado volta às pistas para uma última corrida.")
            rule.waitText("★ Favoritar").performClick()
            rule.waitText("★ Remover dos favoritos")
            // The favourite is stored under the movie's id 301 in the Movies section.
            assertTrue(Favorites(prefs, list.id).isFavorite(Section.Movies, "301"))
            rule.waitText("Voltar").performClick()
            rule.waitText("★ Favoritos").performClick()
            rule.tile("Corrida Final (2021)")
            rule.waitText("Todos").performClick()
            // A source error shows its message.
            rule.tile("O Último Voo (2019)")
            // With the list server's API off, opening another movie shows the server's 404
            // message.
            lists.apiEnabled = false
            rule.tile("O Último Voo (2019)").performClick()
            rule.waitText("O servidor da lista respondeu com erro 404.")
        }
    }

    @Test
    fun seriesSeasonsVersionsAndEpisodes() {
        val list = addList("xtream")
        launchApp(portal.url).use { app ->
            rule.waitText("Séries").performClick()
            rule.tile("Caminhos").performClick()
            rule.waitText("Duas irmãs reconstroem a vida numa cidade do interior.")
            // The series opens on season 1, with dubbed episodes marked in their titles.
            rule.waitText("Temporada 2")
            rule.waitText("Caminhos S01E01 (Dublado)")
            rule.waitText("Caminhos S01E02 (Dublado)")
            rule.waitText("T1 · E2")
            rule.waitText("★ Todos").performClick()
            rule.waitText("★ Só dublados")
            rule.waitText("Caminhos S01E02")
            // Under DUB the version suffix is dropped and the subtitled version is hidden.
            assertFalse(rule.has("Caminhos S01E02 (Legendado)"))
            assertEquals(VersionFilter.DUB, VersionPrefs(prefs, list.id)["401"])
            rule.waitText("Temporada 2").performClick()
            // Season 2 has no dubbed episode, so a message replaces the list. Pressing the filter
            // moves it on to LEG, and S02E01 shows.
            rule.waitText("Nenhum episódio dublado nesta temporada.")
            rule.waitText("★ Só dublados").performClick()
            rule.waitText("Caminhos S02E01")
            app.back()
            rule.tile("Caminhos").performClick()
            rule.waitText("★ Só legendados")
            rule.waitText("★ Só legendados").performClick()
            rule.waitText("★ Todos")
        }
    }

    // --- the rules the episode list rests on

    private fun ep(id: String, n: Int, title: String) = Episode(id, n, title, null, null, null, "http://h/$id.mkv")

    /**
     * Season 1's a and b are both episode 1 with DUB and LEG tags, so they fold into one row, and
     * c forms a second row: 2 rows. Season 2's d and e are also both episode 1 but untagged, and
     * they stay as 2 rows.
     */
    @Test
    fun seasonsGroupVersionsOfTheSameEpisode() {
        val info = SeriesInfo(SeriesItem("9", "S", null, null, null, null), null, null, null, listOf(
            Season(1, listOf(ep("a", 1, "S S01E01 [DUB]"), ep("b", 1, "S S01E01 (Legendado)"), ep("c", 2, "S S01E02 [LEG]"))),
            Season(2, listOf(ep("d", 1, "S S02E01"), ep("e", 1, "S S02E01"))),
        ))
        val g = groupSeasons(info)
        assertTrue(g.bilingual)
        assertEquals(listOf(1 to 2, 2 to 2), g.seasons.map { it.number to it.rows.size })
        assertEquals(setOf(Version.DUB, Version.LEG), g.seasons[0].rows[0].versions.keys)
        // The row title has the version tag removed.
        assertEquals("S S01E01", g.seasons[0].rows[0].title)
        // ALL lists one entry per version, so the folded row gives a and b, followed by c.
        val all = displayRows(g.seasons[0], VersionFilter.ALL, true)
        assertEquals(listOf("a", "b", "c"), all.map { it.episode.id })
        // With 2 as the second argument, the LEG entry's title gets "(Legendado)". For season 2's
        // row, passing 1 leaves the title bare.
        assertEquals("S S01E01 (Legendado)", displayTitle(all[1], 2))
        // LEG keeps b and c. DUB keeps only a, so c, which exists only as LEG, is dropped.
        assertEquals(listOf("b", "c"), displayRows(g.seasons[0], VersionFilter.LEG, true).map { it.episode.id })
        assertEquals(listOf("a"), displayRows(g.seasons[0], VersionFilter.DUB, true).map { it.episode.id })
        assertEquals("S S02E01", displayTitle(displayRows(g.seasons[1], VersionFilter.ALL, true)[0], 1))

        val plain = groupSeasons(info.copy(seasons = listOf(Season(1, listOf(ep("x", 1, "Um"), ep("y", 2, "Dois"))))))
        // Untagged titles make the info not bilingual. displayRows then keeps both episodes even
        // under DUB, each with a null version.
        assertFalse(plain.bilingual)
        assertEquals(listOf(null, null), displayRows(plain.seasons[0], VersionFilter.DUB, false).map { it.version })
    }

    /**
     * The first cycle on an unseen series gives DUB, then LEG, then ALL, so a new series starts at
     * ALL.
     */
    @Test
    fun versionPrefsCycleAndCap() {
        val store = MemoryStore()
        val prefs = VersionPrefs(store, 1)
        assertEquals(listOf(VersionFilter.DUB, VersionFilter.LEG, VersionFilter.ALL), List(3) { prefs.cycle("s") })
        // 501 series are set to LEG. After a reload the stored key holds 500 lines, s0 reads back
        // as ALL and s500 as LEG, so the oldest entries are dropped past 500.
        for (i in 0..500) prefs["s$i"] = VersionFilter.LEG
        val reloaded = VersionPrefs(store, 1)
        assertEquals(VersionFilter.ALL, reloaded["s0"])
        assertEquals(VersionFilter.LEG, reloaded["s500"])
        assertEquals(500, store.get("dravilor.versionFilter.1")!!.lines().size)
    }
}
