/*
 * Implements ContentSource against an Xtream-style player_api.php endpoint. Every public method
 * names an action plus parameters, call builds the query URL, fetches text through the
 * TextFetcher, parses JSON and caches it under a time-to-live. The mapping code then turns loosely
 * typed JSON objects into the domain items. Absent or null fields become empty strings or null
 * through the extension helpers at the bottom. Playback URLs are built separately, with the
 * credentials as path segments.
 */
package com.dravilor.tv.content

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The fetcher and the clock are injected, and the clock alone decides when a cache entry counts as
 * expired.
 */
class XtreamSource(
    private val config: XtreamConfig,
    private val fetcher: TextFetcher = OkHttpTextFetcher(),
    private val now: () -> Long = System::currentTimeMillis,
) : ContentSource {

    private val server = config.url.trimEnd('/')

    private val json = Json

    /**
     * The expires field holds an absolute time from now(), not a duration.
     */
    private class Entry(val expires: Long, val value: JsonElement)

    // Parsed responses keyed by action and parameters, kept until their expiry time.
    private val cache = ConcurrentHashMap<String, Entry>()

    //============================================================================
    // ContentSource
    //============================================================================

    override suspend fun liveCategories(): List<Category> = categories("get_live_categories")

    /**
     * Objects without stream_id are already dropped by list, and the HLS and TS addresses share
     * the same stream id.
     */
    override suspend fun liveStreams(categoryId: String?): List<LiveItem> =
        list("get_live_streams", categoryId, "stream_id").map { o ->
            LiveItem(
                o["stream_id"].text(),
                o["name"].text(),
                o["stream_icon"].nullable(),
                o["category_id"].idOrNull(),
                o["epg_channel_id"].nullable(),
                mediaUrl("live", o["stream_id"], "m3u8"),
                mediaUrl("live", o["stream_id"], "ts"),
            )
        }

    override suspend fun vodCategories(): List<Category> = categories("get_vod_categories")

    override suspend fun vodStreams(categoryId: String?): List<MovieItem> =
        list("get_vod_streams", categoryId, "stream_id").map { movie(it) }

    /**
     * Returns null when the response is not an object, or when both info and movie_data are empty.
     * Otherwise it builds a list-style object so that movie() reuses the same mapping. stream_id
     * falls back to the requested id, the extension to mp4, and movie_image is preferred over
     * cover_big.
     */
    override suspend fun vodInfo(id: String): MovieInfo? {
        val d = call("get_vod_info", mapOf("vod_id" to id), ttl = INFO_TTL)
            as? JsonObject ?: return null
        val info = d["info"].obj()
        val movieData = d["movie_data"].obj()
        if (info.isEmpty() && movieData.isEmpty()) return null
        return MovieInfo(
            movie(
                JsonObject(
                    mapOf(
                        "stream_id" to (movieData["stream_id"] ?: JsonPrimitive(id)),
                        "name" to (movieData["name"] ?: info["name"] ?: JsonNull),
                        "stream_icon" to (info["movie_image"] ?: info["cover_big"] ?: JsonNull),
                        "category_id" to (movieData["category_id"] ?: JsonNull),
                        "rating" to (info["rating"] ?: JsonNull),
                        "container_extension" to (movieData["container_extension"] ?: JsonPrimitive("mp4")),
                        "year" to (info["releasedate"] ?: JsonNull),
                    )
                )
            ),
            plot = (info["plot"] ?: info["description"]).nullable(),
            genre = info["genre"].nullable(),
            duration = info["duration"].duration(),
            backdrop = info["backdrop_path"].firstImage(),
            trailer = info["youtube_trailer"].nullable(),
        )
    }

    override suspend fun seriesCategories(): List<Category> = categories("get_series_categories")

    override suspend fun series(categoryId: String?): List<SeriesItem> =
        list("get_series", categoryId, "series_id").map { o ->
            SeriesItem(
                o["series_id"].text(),
                o["name"].text(),
                o["cover"].nullable(),
                o["category_id"].idOrNull(),
                o["rating"].rating(),
                (o["releaseDate"] ?: o["release_date"]).year(),
            )
        }

    override suspend fun seriesInfo(id: String): SeriesInfo? {
        val d = call("get_series_info", mapOf("series_id" to id), ttl = INFO_TTL)
            as? JsonObject ?: return null
        val info = d["info"].obj()
        val episodes = d["episodes"].obj()
        if (info.isEmpty() && episodes.isEmpty()) return null
        // Keys of the episodes object are season numbers as text, and a non-numeric key becomes
        // season 0. A value that is not an array yields an empty season, and seasons are sorted
        // ascending.
        val seasons = episodes.entries.map { (season, list) ->
            val eps = (list as? JsonArray ?: emptyList<JsonElement>()).mapNotNull { it as? JsonObject }.map { ep ->
                val s = ep["info"].obj()
                val title = ep["title"].text()
                // Parsing through Double accepts both "3" and "3.0" as 3, and unparseable text
                // gives 0. A title pattern such as "Show S01E05" then overrides this with 5.
                val num = ep["episode_num"].text().toDoubleOrNull()?.toInt() ?: 0
                Episode(
                    ep["id"].text(),
                    title.episodeNumber(num),
                    title,
                    s["plot"].nullable(),
                    s["duration"].duration(),
                    s["movie_image"].nullable(),
                    mediaUrl("series", ep["id"], ep["container_extension"].text().ifEmpty { "mp4" }),
                )
            }
            Season(season.toIntOrNull() ?: 0, eps)
        }.sortedBy { it.number }
        // The series id is always the requested id and is never read from the response.
        val seriesItem = SeriesItem(
            id,
            info["name"].text(),
            info["cover"].nullable(),
            info["category_id"].idOrNull(),
            info["rating"].rating(),
            (info["releaseDate"] ?: info["release_date"]).year(),
        )
        return SeriesInfo(seriesItem, info["backdrop_path"].firstImage(), info["plot"].nullable(), info["genre"].nullable(), seasons)
    }

    /**
     * Asks for four entries, cached for five minutes, and passes whatever JSON shape arrives
     * straight to parseShortEpg.
     */
    override suspend fun shortEpg(channelId: String): List<EpgEntry> =
        parseShortEpg(call("get_short_epg", mapOf("stream_id" to channelId, "limit" to "4"), ttl = EPG_TTL))

    //============================================================================
    // Mapping pieces
    //============================================================================

    private fun movie(m: JsonObject) = MovieItem(
        m["stream_id"].text(),
        m["name"].text(),
        m["stream_icon"].nullable(),
        m["category_id"].idOrNull(),
        m["rating"].rating(),
        m["year"].let { if (it != null) it.year() else m["releasedate"].year() },
        mediaUrl("movie", m["stream_id"], m["container_extension"].text().ifEmpty { "mp4" }),
    )

    /**
     * Categories without category_id are dropped, and a missing name becomes "".
     */
    private suspend fun categories(action: String): List<Category> =
        listData(action, emptyMap())
            .mapNotNull { it as? JsonObject }
            .filter { it["category_id"].isPresent() }
            .map { Category(it["category_id"].text(), it["category_name"].text()) }

    /**
     * A null or empty categoryId omits the parameter, so the whole list is requested under its own
     * cache key.
     */
    private suspend fun list(action: String, categoryId: String?, idKey: String): List<JsonObject> {
        val params = if (!categoryId.isNullOrEmpty()) mapOf("category_id" to categoryId) else emptyMap()
        return listData(action, params)
            .mapNotNull { it as? JsonObject }
            .filter { it[idKey].isPresent() }
    }

    /**
     * The username, password and id are percent-encoded as path segments. For the extension,
     * "m3u8" stays unchanged, "m.p4" becomes "mp4" and an empty result falls back to "mp4".
     */
    private fun mediaUrl(kind: String, id: JsonElement?, ext: String): String {
        // Only ASCII letters and digits are kept from the extension.
        val safeExt = ext.filter { it.isLetterOrDigit() && it.code < 0x80 }.ifEmpty { "mp4" }
        return "$server/$kind/${enc(config.username)}/${enc(config.password)}/${enc(id.text())}.$safeExt"
    }

    /**
     * The cast cannot fail, because call throws when mustBeList is set and the response is not an
     * array.
     */
    private suspend fun listData(action: String, params: Map<String, String>): JsonArray =
        call(action, params, ttl = LIST_TTL, mustBeList = true) as JsonArray

    private suspend fun call(
        action: String,
        params: Map<String, String>,
        ttl: Long,
        mustBeList: Boolean = false,
    ): JsonElement {
        // The key follows map order, for example "get_live_streams?category_id=5", and a call
        // without parameters gives "get_vod_categories?".
        val key = "$action?" + params.entries.joinToString("&") { "${it.key}=${it.value}" }
        // Expired entries are never removed, only overwritten by the next successful fetch.
        cache[key]?.takeIf { it.expires > now() }?.let { return it.value }

        // toHttpUrl throws IllegalArgumentException for a malformed server address, and that is
        // reported as a SourceException.
        val url = try {
            val builder = "$server/player_api.php".toHttpUrl().newBuilder()
                .addQueryParameter("username", config.username)
                .addQueryParameter("password", config.password)
                .addQueryParameter("action", action)
            params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
            builder.build().toString()
        } catch (e: IllegalArgumentException) {
            throw SourceException("Endereço da lista inválido.")
        }

        // A SourceException from the fetcher passes through unchanged, while any other failure,
        // parsing included, becomes the generic message.
        val element = try {
            json.parseToJsonElement(fetcher.get(url))
        } catch (e: SourceException) {
            throw e
        } catch (e: Exception) {
            throw SourceException("O servidor da lista respondeu algo inválido.")
        }
        // A bare number, string or null at the top level is rejected.
        if (element !is JsonObject && element !is JsonArray) {
            throw SourceException("O servidor da lista respondeu algo inválido.")
        }
        // A list action that receives an object instead of an array is reported as a refused
        // login.
        if (mustBeList && element !is JsonArray) {
            throw SourceException("O servidor recusou o login da lista.")
        }
        // Only accepted responses are cached, so a failure is retried on the next call.
        cache[key] = Entry(now() + ttl, element)
        return element
    }
}

/**
 * Lists stay cached for 600000 ms (ten minutes), info for thirty minutes and EPG for five.
 */
private const val LIST_TTL = 10 * 60_000L
private const val INFO_TTL = 30 * 60_000L
private const val EPG_TTL = 5 * 60_000L
/**
 * Matches T or S, a season of one or two digits, then E, and captures an episode of up to three
 * digits, ignoring case. The letter must begin the text or follow a non-alphanumeric, so "Show
 * T02E10" gives 10 but "BEST01E02" gives no match.
 */
private val SEASON_EPISODE = Regex("""(?:^|[^a-z0-9])[TS]\s?\d{1,2}\s*E\s?(\d{1,3})""", RegexOption.IGNORE_CASE)
private val YEAR = Regex("""(19|20)\d{2}""")

/** Extrai o número do episódio de "…T01E02…" / "…S01E02…"; cai no [fallback]. */
fun String.episodeNumber(fallback: Int): Int =
    SEASON_EPISODE.find(this)?.groupValues?.get(1)?.toIntOrNull() ?: fallback

/**
 * Turns form encoding into path encoding. A space ("+") becomes %20, and ! ~ ' ( ) are restored,
 * while a literal plus is already %2B. For example, "a b!" becomes "a%20b!".
 */
private fun enc(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%7E", "~").replace("%27", "'").replace("%28", "(").replace("%29", ")")

private fun JsonElement?.isPresent() = this != null && this !is JsonNull
/**
 * Objects, arrays and null give "", and numbers give their literal text, such as "123".
 */
private fun JsonElement?.text(): String = if (this is JsonPrimitive && this !is JsonNull) content else ""
private fun JsonElement?.idOrNull(): String? = if (isPresent() && this is JsonPrimitive) content else null
private fun JsonElement?.nullable(): String? = text().trim().takeIf { it.isNotEmpty() }
private fun JsonElement?.obj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
/**
 * For an array, only the first element is used.
 */
private fun JsonElement?.firstImage(): String? = when (this) {
    is JsonArray -> firstOrNull().nullable()
    else -> nullable()
}
/**
 * A value without any nonzero digit, such as "00:00:00", becomes null, while "01:30:00" is kept.
 */
fun JsonElement?.duration(): String? = nullable()?.takeIf { value -> value.any { it in '1'..'9' } }
/**
 * "7.456" becomes round(74.56)/10 = 7.5, and zero, negative, NaN or unparseable values give null.
 */
private fun JsonElement?.rating(): Double? = text().toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }?.let { Math.round(it * 10) / 10.0 }
/**
 * Takes the first 19xx or 20xx found anywhere in the text, so "2019-05-01" gives 2019.
 */
private fun JsonElement?.year(): Int? = YEAR.find(text())?.value?.toInt()
