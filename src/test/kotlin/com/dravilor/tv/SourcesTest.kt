/*
 * Checks the list sources that createSource builds from a PlaylistSource, run against a local
 * ListServer. The tests cover the models the sources return, the exact SourceException messages,
 * and the server's request log, which shows caching and single downloads. JUnit 4 makes a new
 * instance per test, so each test starts its own server in the field initializer, and stop shuts
 * it down afterwards. The last tests call the parsing helpers directly.
 */
package com.dravilor.tv

import com.dravilor.tv.content.EntryKind
import com.dravilor.tv.content.EpgEntry
import com.dravilor.tv.content.ImageSize
import com.dravilor.tv.content.M3uSource
import com.dravilor.tv.content.SourceException
import com.dravilor.tv.content.XtreamConfig
import com.dravilor.tv.content.XtreamFirstSource
import com.dravilor.tv.content.XtreamSource
import com.dravilor.tv.content.alternative
import com.dravilor.tv.content.base64
import com.dravilor.tv.content.createSource
import com.dravilor.tv.content.imageUrl
import com.dravilor.tv.content.nowNext
import com.dravilor.tv.content.parseEntry
import com.dravilor.tv.content.parseShortEpg
import com.dravilor.tv.content.splitSeriesGroup
import com.dravilor.tv.content.xtreamFromM3u
import com.dravilor.tv.portal.PlaylistSource
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

/** List sources as OpenedList creates them, against the list server stand-in. */
class SourcesTest {
    private val server = stubs.ListServer().start()
    private val base = server.url

    @After fun stop() = server.stop()

    /**
     * Builds an xtream source with the server's credentials; url and password can be overridden to
     * provoke failures.
     */
    private fun xtream(url: String = base, password: String = server.password) =
        createSource(PlaylistSource(1, "x", "xtream", url = url, username = server.username, password = password))

    /**
     * Returns the SourceException message, or null when the block succeeds; any other exception
     * propagates and fails the test.
     */
    private fun failure(block: suspend () -> Unit): String? =
        try { runBlocking { block() }; null } catch (e: SourceException) { e.message }

    @Test
    fun xtreamListServesCategoriesStreamsInfoAndGuide() = runBlocking {
        val s = xtream()
        assertEquals(listOf("Notícias", "Esportes", "Adultos +18"), s.liveCategories().map { it.name })
        val news = s.liveStreams("1")
        assertEquals(listOf("Jornal 24h", "Rede Notícias"), news.map { it.name })
        // Live streams get .m3u8 as the main address and .ts as the alternative.
        assertEquals("$base/live/demo/demo123/11.m3u8", news[0].streamUrl)
        assertEquals("$base/live/demo/demo123/11.ts", news[0].streamUrlAlt)
        assertEquals("jornal24.br", news[0].epgId)
        val movie = s.vodInfo("301")!!
        assertEquals(listOf("Corrida Final (2021)", "00:02:00", "Ação", 7.3, 2021), listOf(movie.item.name, movie.duration, movie.genre, movie.item.rating, movie.item.year))
        assertEquals("$base/movie/demo/demo123/301.mkv", movie.item.streamUrl)
        // An unknown id gives null, not an exception.
        assertNull(s.vodInfo("999"))
        val show = s.seriesInfo("401")!!
        assertEquals(listOf(1 to 4, 2 to 1), show.seasons.map { it.number to it.episodes.size })
        assertEquals("$base/series/demo/demo123/4013.mkv", show.seasons[0].episodes[2].streamUrl)
        // The third episode of season 1 carries number 2, so episode numbers come from the data
        // and not from the position.
        assertEquals(2, show.seasons[0].episodes[2].number)
        val guide = s.shortEpg("11")
        assertEquals("Jornal 24h: Programa 1", guide[0].title)
        assertTrue(nowNext(guide, System.currentTimeMillis()).now != null)
    }

    @Test
    fun xtreamFailuresHaveTheirOwnMessages() {
        // Each failure maps to its own message: a wrong password, a path answering something other
        // than the API, a malformed address, and a port nothing listens on.
        assertEquals("O servidor recusou o login da lista.", failure { xtream(password = "errada").liveCategories() })
        assertEquals("O servidor da lista respondeu algo inválido.", failure { xtream(url = "$base/logos").liveCategories() })
        assertEquals("Endereço da lista inválido.", failure { xtream(url = "ht tp://x").liveCategories() })
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("Não foi possível conectar ao servidor da lista.", failure { xtream(url = "http://127.0.0.1:$closed").liveCategories() })
    }

    @Test
    fun xtreamAnswersAreCachedForTheirTtl() = runBlocking {
        var now = 0L
        val s = XtreamSource(XtreamConfig(base, server.username, server.password), now = { now })
        s.vodCategories(); s.vodCategories()
        assertEquals(1, server.requests.count { "get_vod_categories" in it })
        // One millisecond past ten minutes the cached answer is no longer used, and a second
        // request goes out.
        now += 10 * 60_000L + 1
        s.vodCategories()
        assertEquals(2, server.requests.count { "get_vod_categories" in it })
    }

    @Test
    fun m3uLinkIsDownloadedOnceAndIndexed() = runBlocking {
        val s = createSource(PlaylistSource(2, "m", "m3u", url = "$base/lists/plain.m3u")) as M3uSource
        assertEquals(listOf("Notícias", "Esportes", "Adultos +18"), s.liveCategories().map { it.name })
        // Categories come from the groups, and null asks for every stream, six here.
        assertEquals(6, s.liveStreams(null).size)
        assertEquals(2021, s.vodStreams(null).first().year)
        val shows = s.series(null)
        assertEquals(listOf("Caminhos", "Turma do Bairro"), shows.map { it.name })
        assertEquals(listOf("Drama", "Animação"), s.seriesCategories().map { it.name })
        val info = s.seriesInfo(shows[0].id)!!
        assertEquals(listOf(1 to 4, 2 to 1), info.seasons.map { it.number to it.episodes.size })
        assertEquals("Corrida Final (2021)", s.vodInfo(s.vodStreams("v0")[0].id)!!.item.name)
        // All the calls above cost only one download of the list.
        assertEquals(1, server.requests.count { it.startsWith("/lists/") })
        assertTrue(s.loadedBytes > 1000)
        // With maxBytes set to 1000, the same list is refused as too large.
        assertEquals("A lista é grande demais para este aparelho.", failure { M3uSource("$base/lists/plain.m3u", maxBytes = 1000).liveCategories() })
    }

    @Test
    fun m3uWithCredentialsTriesXtreamFirst() = runBlocking {
        val first = createSource(PlaylistSource(3, "g", "m3u", url = server.m3uUrl()))
        // Credentials in the link make the source use the API, so streams come as .m3u8 and no M3U
        // bytes are loaded. With the API off it falls back to the downloaded list and its .ts
        // links.
        assertTrue(first is XtreamFirstSource)
        assertTrue(first.liveStreams(null)[0].streamUrl.endsWith(".m3u8"))
        assertEquals(0L, first.loadedBytes)
        server.apiEnabled = false
        val fallback = createSource(PlaylistSource(3, "g", "m3u", url = server.m3uUrl()))
        assertTrue(fallback.liveStreams(null)[0].streamUrl.endsWith(".ts"))
        assertTrue(fallback.loadedBytes > 0)
    }

    // --- parsing rules

    @Test
    fun extinfLinesAndKinds() {
        // Quoted attribute values may contain commas. The title after the last comma gives the
        // series name, and 2x05 gives season 2 and episode 5.
        val e = parseEntry("#EXTINF:-1 tvg-id=\"a.br\" tvg-logo=\"http://l/x,y.png\" group-title=\"Séries: Ação - Lost\",Lost 2x05 Final", "http://h/series/u/p/9.mkv")
        assertEquals(listOf<Any?>(EntryKind.EPISODE, "Lost", 2, 5, "http://l/x,y.png", "a.br"), listOf(e.kind, e.seriesName, e.season, e.episode, e.logo, e.epgId))
        // Without a title, tvg-name is used, and with neither the name is Sem nome; no group gives
        // Outros.
        assertEquals("Canal X", parseEntry("#EXTINF:-1 tvg-name=\"Canal X\",", "http://h/1.ts").name)
        assertEquals("Sem nome", parseEntry("#EXTINF:-1", "http://h/1.ts").name)
        assertEquals("Outros", parseEntry("#EXTINF:-1,A", "http://h/1.ts").group)
        // The kind follows the path: an .mp4 with a query is VOD, and a /live/ path is live even
        // for .mkv.
        assertEquals(EntryKind.VOD, parseEntry("#EXTINF:-1,F", "http://h/f.mp4?token=1").kind)
        assertEquals(EntryKind.LIVE, parseEntry("#EXTINF:-1,F", "http://h/live/f.mkv").kind)
        // No marker: the series comes from the group.
        assertEquals("Marvel", parseEntry("#EXTINF:-1 group-title=\"Series | Action - Marvel\",Ep", "http://h/series/1.mp4").seriesName)
        // Drops the Séries prefix and splits on the dash into genre and show; with no dash, both
        // halves are the whole group.
        assertEquals("Action" to "Marvel", splitSeriesGroup("Séries: Action - Marvel"))
        assertEquals("Novelas" to "Novelas", splitSeriesGroup("Novelas"))
    }

    @Test
    fun urlsAndCredentials() {
        // Swaps .ts and .m3u8 while keeping the query, matching the extension in any case; other
        // extensions have no alternative.
        assertEquals("http://h/a.m3u8?x=1", alternative("http://h/a.ts?x=1"))
        assertEquals("http://h/a.ts", alternative("http://h/a.M3U8"))
        assertNull(alternative("http://h/a.mp4"))
        // The base is the link up to get.php, and the username is percent-decoded; without a
        // password there are no credentials.
        val c = xtreamFromM3u("http://h:80/p/get.php?username=a%40b&password=c&type=m3u")!!
        assertEquals(listOf("http://h:80/p", "a@b", "c"), listOf(c.url, c.username, c.password))
        assertNull(xtreamFromM3u("http://h/get.php?username=a"))
        // A raw "%" that does not decode leaves the link a plain M3U list.
        assertTrue(createSource(PlaylistSource(4, "p", "m3u", url = "http://h/get.php?username=a&password=50%")) is M3uSource)
        // The address is trimmed and its fragment dropped, original is swapped for w342 for
        // posters, and the whole address is URL-encoded into the portal's img link.
        assertEquals("https://portal/img?u=https%3A%2F%2Fimage.tmdb.org%2Ft%2Fp%2Fw342%2Fx.jpg%3Fa%3D1",
            imageUrl(" https://image.tmdb.org/t/p/original/x.jpg?a=1#f", ImageSize.POSTER, "https://portal/"))
        // This cdn.tmdb.org address passes unchanged, and an ftp address gives null.
        assertEquals("http://cdn.tmdb.org/x.jpg", imageUrl("http://cdn.tmdb.org/x.jpg", ImageSize.LOGO, "p"))
        assertNull(imageUrl("ftp://x/y.jpg", ImageSize.LOGO, "p"))
    }

    @Test
    fun guideParsingAndNowNext() {
        // Titles may be base64. Timestamps in seconds may be strings or numbers and become
        // milliseconds, and end_timestamp is accepted in place of stop_timestamp. The zero-length
        // entry and the untitled one are dropped, and the result comes back sorted by start.
        val json = Json.parseToJsonElement("""{"epg_listings":[
            {"title":"${java.util.Base64.getEncoder().encodeToString("Depois".toByteArray())}","start_timestamp":"300","stop_timestamp":400},
            {"title":"Agora mesmo","start_timestamp":100,"end_timestamp":"200"},
            {"title":"Sem fim","start_timestamp":500,"stop_timestamp":500},
            {"start_timestamp":600,"stop_timestamp":700}]}""")
        val list = parseShortEpg(json)
        assertEquals(listOf(EpgEntry("Agora mesmo", null, 100_000, 200_000), EpgEntry("Depois", null, 300_000, 400_000)), list)
        // The end is exclusive: at 200_000 nothing is on now, and Depois is next.
        assertEquals(list[0] to list[1], nowNext(list, 150_000).let { it.now to it.next })
        assertEquals(null to list[1], nowNext(list, 200_000).let { it.now to it.next })
        assertEquals("Olá", base64("T2zDoQ==").decodeToString())
        // Plain one-word titles stay as they are, whatever their length.
        assertEquals(listOf("Jornal", "Jogo"), parseShortEpg(Json.parseToJsonElement("""{"epg_listings":[
            {"title":"Jornal","start_timestamp":1,"stop_timestamp":2},{"title":"Jogo","start_timestamp":2,"stop_timestamp":3}]}""")).map { it.title })
        // A JSON array in place of an object gives an empty list.
        assertTrue(parseShortEpg(Json.parseToJsonElement("[]")).isEmpty())
    }
}
