package com.dravilor.tv.content

import java.net.URLEncoder

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val LIST_TTL = 10 * 60_000L
private const val INFO_TTL = 30 * 60_000L
private const val EPG_TTL = 5 * 60_000L
/**
 * The leading start-or-non-alphanumeric guard stops a T or S inside a word from matching, so
 * "ARTS01E02" yields nothing. Only the episode digits are captured.
 */
private val SEASON_EPISODE = Regex("""(?:^|[^a-z0-9])[TS]\s?\d{1,2}\s*E\s?(\d{1,3})""", RegexOption.IGNORE_CASE)
private val YEAR = Regex("""(19|20)\d{2}""")

/** Extrai o número do episódio de "…T01E02…" / "…S01E02…"; cai no [fallback]. */
fun episodeNumber(title: String, fallback: Int): Int =
    SEASON_EPISODE.find(title)?.groupValues?.get(1)?.toIntOrNull() ?: fallback

/**
 * Turns URLEncoder's form encoding into encodeURIComponent-style output: space becomes %20, and !
 * ~ ' ( ) stay literal. For example, "a b!" becomes "a%20b!".
 */
private fun enc(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%7E", "~").replace("%27", "'").replace("%28", "(").replace("%29", ")")

private fun JsonElement?.isPresent() = this != null && this !is JsonNull
private fun text(v: JsonElement?): String = if (v is JsonPrimitive && v !is JsonNull) v.content else ""
/**
 * A JSON number or string comes back as its text (123 gives "123"). Missing, null, object or array
 * gives null.
 */
private fun idOrNull(v: JsonElement?): String? = if (v.isPresent() && v is JsonPrimitive) v.content else null
private fun nullable(v: JsonElement?): String? = text(v).trim().takeIf { it.isNotEmpty() }
private fun obj(v: JsonElement?): JsonObject = v as? JsonObject ?: JsonObject(emptyMap())
private fun firstImage(v: JsonElement?): String? = when (v) {
    is JsonArray -> nullable(v.firstOrNull())
    else -> nullable(v)
}
/**
 * Needs at least one nonzero digit, so "0" or "00:00:00" gives null.
 */
fun duration(v: JsonElement?): String? = nullable(v)?.takeIf { value -> value.any { it in '1'..'9' } }
/**
 * Non-numeric, infinite, zero or negative values give null. Otherwise it rounds to one decimal, so
 * 7.25 gives 7.3.
 */
private fun rating(v: JsonElement?): Double? = text(v).toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }?.let { Math.round(it * 10) / 10.0 }
/**
 * Takes the first 19xx or 20xx found anywhere in the text, so "2019-05-01" gives 2019.
 */
private fun year(v: JsonElement?): Int? = YEAR.find(text(v))?.value?.toInt()
