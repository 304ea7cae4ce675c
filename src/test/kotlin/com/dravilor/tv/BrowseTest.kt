/*
 * Drives the app's browse screens through Compose semantics under Robolectric, using a portal
 * server that already knows this box and a list server answering both Xtream and M3U requests.
 * Each test adds lists to the portal before launching, because the app is started with only the
 * portal URL and reads its lists from there. It then waits for texts and tiles, clicks them, and
 * asserts what is shown, hidden or in which order. Progress and settings are written into the
 * app's PrefsStore before launch, so the screens start with that state.
 */
package com.dravilor.tv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dravilor.tv.content.AppSettings
import com.dravilor.tv.content.Progress
import com.dravilor.tv.content.hhmm
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Browsing an opened list, against both stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest : StandIns() {
    /**
     * Built per test through appRule, so the effects run on a test dispatcher that settle and
     * waitFor advance.
     */
    @get:Rule val rule = appRule()


    @Test
    fun openAListShowsSectionsCategoriesAndGridThenBackCloses() {
        // With two lists the app opens on the list picker, where each entry is labelled with its
        // name and type.
        addList("xtream", "Sala"); addList("plain", "Quarto")
        launchApp(portal.url).use { app ->
            rule.waitText("Sala   (Xtream · Padrão)").performClick()
            rule.waitText("Sala")
            listOf("Canais", "Filmes", "Séries", "Buscar", "Configurações", "Todos", "★ Favoritos", "Recentes", "Notícias", "Esportes", "3  Esporte Total")
                .forEach { rule.waitText(it) }
            // The adult category and the adult-named channel are not shown while locked.
            assertFalse(rule.has("Adultos +18") || rule.has("Noite Quente", substring = true))
            rule.waitText("Notícias").performClick()
            rule.waitText("2  Rede Notícias")
            // Picking Notícias narrows the grid, so the sport channel disappears.
            waitFor { !rule.has("Esporte Total", substring = true) }
            rule.waitText("Filmes").performClick()
            rule.waitText("Continuar assistindo")
            rule.waitText("O Último Voo (2019)")
            // The year also appears as a separate text, apart from the tile title.
            rule.waitText("2019")
            // Back from browsing returns to the list picker.
            app.back()
            rule.waitText("Suas listas")
        }
    }

    /**
     * The plain M3U list opens without the list server's API. With the API off, the Xtream list
     * shows the server's 404 message. After re-enabling it, Tentar de novo loads the channels.
     */
    @Test
    fun m3uListOpensAndErrorsOfferARetry() {
        addList("plain"); addList("xtream")
        launchApp(portal.url).use { app ->
            rule.waitText("Lista plain   (M3U · Padrão)").performClick()
            rule.waitText("1  Jornal 24h")
            app.back()
            lists.apiEnabled = false
            rule.waitText("Lista xtream   (Xtream)").performClick()
            rule.waitText("O servidor da lista respondeu com erro 404.")
            lists.apiEnabled = true
            rule.waitText("Tentar de novo").performClick()
            rule.waitText("1  Jornal 24h")
        }
    }

    @Test
    fun filterAndSearch() {
        addList("xtream")
        launchApp(portal.url).use {
            // The filter acts from two letters: "esp" keeps Esporte Total, renumbered 1, and drops
            // Jornal 24h.
            rule.field("Filtrar nesta categoria (2+ letras)").performTextInput("esp")
            rule.waitText("1  Esporte Total")
            waitFor { !rule.has("Jornal 24h", substring = true) }
            rule.waitText("Buscar").performClick()
            // Search asks for at least two letters before showing results.
            rule.waitText("Digite pelo menos 2 letras.")
            rule.field("Buscar canais, filmes e séries").performTextInput("zz")
            rule.waitText("Nada encontrado.")
            // SetText replaces the whole field text, whereas performTextInput would add to what is
            // already there.
            rule.field("Buscar canais, filmes e séries").performSemanticsAction(SemanticsActions.SetText) { it(androidx.compose.ui.text.AnnotatedString("ca")) }
            rule.waitText("Caminhos")
            // Each search result carries a section label: Série, Canal or Filme.
            rule.waitText("Série")
            rule.field("Buscar canais, filmes e séries").performSemanticsAction(SemanticsActions.SetText) { it(androidx.compose.ui.text.AnnotatedString("or")) }
            rule.waitText("Arena Fora do Ar")
            rule.waitText("Canal")
            rule.waitText("Corrida Final (2021)")
            rule.waitText("Filme")
            // The new query replaces the earlier results, so Caminhos is gone.
            assertFalse(rule.has("Caminhos"))
        }
    }

    @Test
    fun favouritesRecentsAndContinueWatching() {
        addList("xtream")
        // Progress is written before launch into the same PrefsStore, scoped to the added list's
        // id, so the continue lane holds two movies.
        val progress = Progress(PrefsStore(ApplicationProvider.getApplicationContext()), box.lists[0].id)
        progress.save("vod:302", 600, 7200)
        progress.save("vod:311", 900, 7200)
        launchApp(portal.url).use { app ->
            rule.tile("Gol TV").performTouchInput { longClick() }
            // A long click toggles the favourite, and the tile title gains a star.
            rule.waitText("4  ★ Gol TV")
            rule.tile("Jornal 24h").performTouchInput { longClick() }
            rule.waitText("★ Favoritos").performClick()
            rule.waitText("1  ★ Jornal 24h")
            rule.waitText("2  ★ Gol TV")
            // A channel played goes first under Recentes, and the grid comes back on return.
            rule.tile("Gol TV").performClick()
            rule.waitText("2  Gol TV")
            app.back()
            rule.waitText("Recentes").performClick()
            rule.waitText("1  ★ Gol TV")
            rule.waitText("Filmes").performClick()
            rule.waitText("Continuar assistindo").performClick()
            // Waiting until Corrida Final is gone confirms the continue lane has replaced the full
            // grid.
            waitFor { !rule.has("Corrida Final (2021)") }
            val shown = rule.texts()
            // The order is checked by position among all texts on screen: Risos em Família must
            // come before O Último Voo.
            assertTrue(shown.indexOf("Risos em Família (2022)") in 0 until shown.indexOf("O Último Voo (2019)"))
        }
    }

    @Test
    fun focusingAChannelShowsItsGuideAndOpeningRestoresTheGrid() {
        addList("xtream")
        // Guide hours set to −1 in the settings: the programme an hour ahead is the current one.
        AppSettings(PrefsStore(ApplicationProvider.getApplicationContext())).epgOffset = -1
        // Rounds the current time down to a whole hour in milliseconds. For example, 10:37 gives
        // 10:00 as the start of the Agora slot, and 11:00 as the start of A seguir.
        val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        launchApp(portal.url).use { app ->
            rule.tile("Rede Notícias").performSemanticsAction(SemanticsActions.RequestFocus)
            // Focus alone, with no click, brings up the guide lines for the channel.
            rule.waitText("Agora  ${hhmm(hour)}–${hhmm(hour + 3_600_000)}  Rede Notícias: Programa 2")
            rule.waitText("A seguir  ${hhmm(hour + 3_600_000)}  Rede Notícias: Programa 3")
            rule.waitText("Filmes").performClick()
            rule.tile("Corrida Final (2021)").performClick()
            rule.waitText("Assistir")
            app.back()
            rule.waitText("Continuar assistindo")
            // After returning from detail, focus is expected to be back on the movie's tile, found
            // through its content description.
            waitFor { rule.onAllNodes(androidx.compose.ui.test.isFocused()).fetchSemanticsNodes().any { n -> "Corrida Final (2021)" in n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { emptyList() } } }
        }
    }
}
