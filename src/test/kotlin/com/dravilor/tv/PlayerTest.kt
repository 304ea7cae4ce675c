/*
 * Drives the player end to end with Robolectric and the Compose test rule. Each UI test registers
 * a list with addList and launches the app against portal.url. It moves through screens by visible
 * text and remote keys, then checks what is on screen, the paths the list server received in
 * lists.requests, what Progress and prefs hold, and the entries in box.logs. Tests advance
 * rule.mainClock by hand so that timed overlays, such as the channel card and the seek label, go
 * away when wanted. The last three tests call the player's rule functions directly with fixed
 * inputs, pinning the cases the screens depend on.
 */
package com.dravilor.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import com.dravilor.tv.content.Progress
import com.dravilor.tv.player.ErrorReporter
import com.dravilor.tv.player.FailAction
import com.dravilor.tv.player.TrackOption
import com.dravilor.tv.player.clock
import com.dravilor.tv.player.hostOf
import com.dravilor.tv.player.langKey
import com.dravilor.tv.player.nextAfterFailure
import com.dravilor.tv.player.noVideoNotice
import com.dravilor.tv.player.pickByLang
import com.dravilor.tv.player.scrub
import com.dravilor.tv.player.seekLabel
import com.dravilor.tv.player.seekStep
import com.dravilor.tv.player.trackLabel
import com.dravilor.tv.player.upNextAfterEnd
import com.dravilor.tv.portal.LogContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player, opened from the browse and detail screens against both stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : StandIns() {
    @get:Rule val rule = appRule()
    private val prefs get() = PrefsStore(ApplicationProvider.getApplicationContext())

    /** Seconds shown by the OSD's timeline: position and duration. */
    private fun timeline(): List<Int> {
        rule.mainClock.advanceTimeBy(600)
        settle(100)
        // Keeps only texts that fully match minutes:seconds and converts them, so 2:00 becomes
        // 120. A three-part text such as 1:02:05 does not match and is dropped. Callers take the
        // first two values as position and duration, in the order rule.texts() returns them.
        return rule.texts().filter { Regex("\\d+:\\d\\d").matches(it) }.map { t -> t.split(':').let { it[0].toInt() * 60 + it[1].toInt() } }
    }

    /**
     * Reaches a movie through the Filmes tab, its tile and Assistir. It returns only once a text
     * containing Sem imagem shows, which the movie tests treat as the player being open.
     */
    private fun openMovie(name: String) {
        rule.waitText("Filmes").performClick()
        rule.tile(name).performClick()
        rule.waitText("Assistir").performClick()
        rule.waitText("Sem imagem", substring = true)
    }

    @Test
    fun liveChannelShowsItsCardAndZapsAroundTheQueue() {
        addList("xtream")
        // Floors the current time to the start of its hour, so 10:37 becomes 10:00, because the
        // expected Agora line runs from that hour to the next.
        val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        launchApp(portal.url).use { app ->
            rule.tile("Jornal 24h").performClick()
            rule.waitText("1  Jornal 24h")
            rule.mainClock.advanceTimeBy(500)
            rule.waitText("Agora  ${com.dravilor.tv.content.hhmm(hour)}–${com.dravilor.tv.content.hhmm(hour + 3_600_000)}  Jornal 24h: Programa 1")
            rule.waitText("A seguir", substring = true)
            rule.mainClock.advanceTimeBy(4_100)
            waitFor { !rule.has("1  Jornal 24h") }
            // Channel up from channel 1 lands on 5, the end of the queue, and Down then steps 5,
            // 1, 2, so both directions wrap around.
            rule.press(Key.ChannelUp)
            rule.waitText("5  Arena Fora do Ar")
            rule.press(Key.DirectionDown)
            rule.waitText("1  Jornal 24h")
            rule.press(Key.DirectionDown)
            rule.waitText("2  Rede Notícias")
            // The expected order 12, 11, 23 puts 12 ahead of 11 although the input lists 11 first,
            // so the zapping above is what set the order Progress keeps for this list.
            assertEquals(listOf("12", "11", "23"), Progress(prefs, box.lists[0].id).pickRecent(listOf("11", "12", "23")) { it })
            app.onActivity { a -> assertFalse(ViewCompat.getRootWindowInsets(a.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars())) }
            app.back()
            rule.waitText("Canais")
            app.onActivity { a -> assertTrue(ViewCompat.getRootWindowInsets(a.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars())) }
        }
    }

    @Test
    fun liveFailureTriesTheAlternativeThenReconnectsThenShowsTheErrorAndReports() {
        addList("xtream")
        launchApp(portal.url).use {
            rule.tile("Gol TV").performClick()
            // Waits until the .ts alternative of stream 22 has been requested, idling the UI on
            // each round so playback work can run.
            waitFor { rule.waitForIdle(); lists.requests.any { it.endsWith("/22.ts") } }
            settle(500)
            assertFalse(rule.has("Não foi possível reproduzir este vídeo."))
            assertTrue(lists.requests.indexOf("/live/demo/demo123/22.m3u8") < lists.requests.indexOf("/live/demo/demo123/22.ts"))
            // Channel down moves from Gol TV to Arena Fora do Ar, whose loads keep failing until
            // the player gives up and shows the error, the H.265 notice and Cancelar.
            rule.press(Key.ChannelDown)
            rule.waitText("Não foi possível reproduzir este vídeo.")
            rule.waitText("Este aparelho não reproduz vídeos em H.265 (HEVC). Se este conteúdo estiver nesse formato, ele não vai abrir aqui.")
            rule.waitText("Cancelar")
            // Each load is asked twice (one retry), and the alternative is loaded three times: then, once more.
            assertEquals(6, lists.requests.count { it == "/live/demo/demo123/23.ts" })
            val logs = box.logs.map { it.toString() }
            assertTrue(logs.any { "Canal caiu, reconectando (tentativa 2): Arena Fora do Ar" in it && "\"host\":\"127.0.0.1\"" in it })
            assertTrue(logs.any { "Canal não abriu: Arena Fora do Ar" in it })
            rule.waitText("Tentar de novo").performClick()
            // Tentar de novo restarts the whole sequence: another six requests take the count from
            // 6 to 12.
            waitFor { rule.waitForIdle(); lists.requests.count { it == "/live/demo/demo123/23.ts" } == 12 }
        }
    }

    @Test
    fun movieResumesSeeksSavesOnLeavingAndForgetsWhenFinished() {
        val list = addList("xtream")
        Progress(prefs, list.id).save("vod:301", 60, 120)
        launchApp(portal.url).use { app ->
            openMovie("Corrida Final (2021)")
            // Play/pause and then Center bring up the OSD whose timeline is read. The position
            // only has to be at least 60, since playback may already have moved on.
            rule.press(Key.MediaPlayPause)
            rule.press(Key.DirectionCenter)
            val (position, duration) = timeline()
            assertTrue("resumed at $position", position >= 60)
            assertEquals(120, duration)
            rule.waitText("Corrida Final (2021)")
            rule.waitText("Áudio e legenda")
            app.back()
            assertTrue(Progress(prefs, list.id).resumeAt("vod:301")!! >= 60)
            rule.waitText("Assistir").performClick()
            rule.waitText("Sem imagem", substring = true)
            rule.press(Key.MediaPlayPause)
            // Each Left press adds 10 s to the pending seek, shown as one growing label; 1.6 s
            // without input lets the label disappear.
            rule.press(Key.DirectionLeft)
            rule.waitText("◀◀ 10 s")
            rule.press(Key.DirectionLeft)
            rule.waitText("◀◀ 20 s")
            rule.mainClock.advanceTimeBy(1_600)
            waitFor { !rule.has("◀◀ 20 s") }
            // Played to the end: the position is forgotten and the player closes.
            repeat(6) { rule.press(Key.DirectionRight) }
            rule.press(Key.MediaPlayPause)
            rule.waitText("Assistir")
            assertNull(Progress(prefs, list.id).resumeAt("vod:301"))
        }
    }

    @Test
    fun episodesPlayAsAQueueWithUpNextAndTheLastOneExits() {
        addList("xtream")
        launchApp(portal.url).use {
            rule.waitText("Séries").performClick()
            rule.tile("Caminhos").performClick()
            rule.waitText("Caminhos S01E02 (Dublado)").performClick()
            rule.waitText("Próximo episódio em", substring = true)
            rule.waitText("Caminhos S01E02 (Legendado)")
            rule.waitText("Assistir agora").performClick()
            waitFor { !rule.has("Próximo episódio", substring = true) }
            // The last episode of the queue ends and the player closes.
            rule.waitText("Temporada 2")
        }
    }

    @Test
    fun tracksMenuSwitchesAndRemembersLanguages() {
        addList("xtream")
        launchApp(portal.url).use { app ->
            openMovie("Corrida Final (2021)")
            rule.press(Key.MediaPlayPause)
            rule.press(Key.DirectionCenter)
            rule.waitText("Áudio e legenda").performClick()
            // Matches only clickable lines inside the dialog, so labels with the same text
            // elsewhere on screen are not picked.
            fun line(text: String) = rule.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))[0]
            rule.waitText("Inglês")
            line("Português").assertIsSelected()
            line("Inglês").performClick()
            waitFor { prefs.get("dravilor.lang.audio") == "en" }
            rule.press(Key.DirectionCenter)
            rule.waitText("Áudio e legenda").performClick()
            rule.waitText("Desligada")
            line("Desligada").performClick()
            waitFor { prefs.get("dravilor.lang.sub") == "" }
            app.back()
            rule.waitText("Voltar").performClick()
            openMovie("O Último Voo (2019)")
            rule.press(Key.MediaPlayPause)
            rule.press(Key.DirectionCenter)
            rule.waitText("Áudio e legenda").performClick()
            rule.waitText("Desligada")
            // The checks run inside waitFor and runCatching, so a failed check is retried until
            // both lines are selected instead of failing at once.
            waitFor { runCatching { line("Inglês").assertIsSelected(); line("Desligada").assertIsSelected() }.isSuccess }
            // Back closes the menu first, then leaves the player.
            app.back()
            waitFor { !rule.has("Desligada") }
            rule.waitText("Sem imagem", substring = true)
            app.back()
            rule.waitText("Assistir")
            assertTrue(box.logs.any { "no_video" in it.toString() })
        }
    }

    // --- the rules the player rests on

    @Test
    fun failoverSeekAndUpNextRules() {
        // Live with an unused alternative switches to it, and on the alternative with one
        // reconnect it reconnects. With no alternative and two reconnects, or when not live even
        // with an alternative, it gives up.
        assertEquals(FailAction.USE_ALT, nextAfterFailure(live = true, usingAlt = false, hasAlt = true, reconnects = 0))
        assertEquals(FailAction.RECONNECT, nextAfterFailure(live = true, usingAlt = true, hasAlt = true, reconnects = 1))
        assertEquals(FailAction.GIVE_UP, nextAfterFailure(live = true, usingAlt = false, hasAlt = false, reconnects = 2))
        assertEquals(FailAction.GIVE_UP, nextAfterFailure(live = false, usingAlt = false, hasAlt = true, reconnects = 0))
        assertEquals(listOf(10, 10, 60), listOf(seekStep(0), seekStep(110), seekStep(120)))
        assertEquals(listOf("45 s", "1 min 30 s", "2 min"), listOf(seekLabel(45), seekLabel(90), seekLabel(120)))
        // clock takes milliseconds and truncates: 65_999 is 65 s and shows 1:05, and 3_725_000 is
        // 1 h 2 min 5 s. Negative values show 0:00.
        assertEquals(listOf("0:00", "1:05", "1:02:05"), listOf(clock(-5), clock(65_999), clock(3_725_000)))
        assertEquals(listOf(10, null, null), listOf(upNextAfterEnd(false, 0, 1), upNextAfterEnd(false, 1, 1), upNextAfterEnd(true, 0, 3)))
        // No notice comes for an empty list or when any pair is flagged true. A lone unflagged
        // hvc1 codec gets the H.265 text, and a lone unflagged avc codec gets the general format
        // text.
        assertNull(noVideoNotice(emptyList()))
        assertNull(noVideoNotice(listOf("video/avc" to false, "video/hevc" to true)))
        assertTrue(noVideoNotice(listOf("hvc1.1.6" to false))!!.contains("H.265"))
        assertTrue(noVideoNotice(listOf("video/avc" to false))!!.contains("formato de vídeo"))
    }

    @Test
    fun languageRules() {
        // Region tags are dropped and case is ignored: por and eng become pt and en, und becomes
        // empty, and an unmapped three-letter code such as nld stays as it is.
        assertEquals(listOf("pt", "pt", "en", "", "nld"), listOf(langKey("pt-BR"), langKey("POR"), langKey("eng"), langKey("und"), langKey("nld")))
        // Known codes get their Portuguese name. The name Portuguese is not added, but Comentários
        // follows after a dot. An unknown code shows upper-cased, and with neither a code nor a
        // name the label is Faixa with the index plus one.
        assertEquals("Português", trackLabel("por", "Portuguese", 0))
        assertEquals("Inglês · Comentários", trackLabel("en", "Comentários", 1))
        assertEquals("NLD-BE", trackLabel("nld-BE", null, 0))
        assertEquals("Faixa 3", trackLabel("und", "", 2))
        val options = listOf(TrackOption(0, "a", "pt"), TrackOption(1, "b", "en"), TrackOption(2, "c", ""))
        // Finds the option whose language matches; an empty preference matches nothing, not even
        // the option whose language is empty.
        assertEquals(1, pickByLang(options, "en")?.id)
        assertNull(pickByLang(options, ""))
    }

    @Test
    fun reportsAreScrubbedCappedAndNotRepeated() {
        // Each URL becomes its lower-cased host in brackets, dropping user, port, path and query;
        // a URL without a host becomes [url].
        assertEquals("falhou [cdn.tv] e [url]", scrub("falhou https://user:pw@CDN.tv:8080/live/a/b/1.ts?token=9 e http:///x"))
        assertNull(hostOf("sem url"))
        var now = 0L
        val sent = mutableListOf<String>()
        val reporter = ErrorReporter({ _, detail, _ -> sent += detail }, { now })
        reporter.report("t", "caiu http://a.tv/x", LogContext(host = "a.tv"))
        reporter.report("t", "caiu http://a.tv/y", LogContext(host = "a.tv"))
        // Both details scrub to caiu [a.tv], so the second one counts as a repeat and is not sent.
        assertEquals(listOf("caiu [a.tv]"), sent)
        now += 600_000
        reporter.report("t", "caiu http://a.tv/z", LogContext(host = "a.tv"))
        assertEquals(2, sent.size)
        repeat(30) { reporter.report("t", "erro $it") }
        // Thirty distinct reports with the clock unchanged raise the total from 2 only to 20, so
        // sending stops at 20.
        assertEquals(20, sent.size)
    }
}
