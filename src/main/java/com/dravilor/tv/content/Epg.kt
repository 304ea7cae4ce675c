/*
 * Turns a short-EPG JSON reply into guide entries sorted by start, then reports what is airing now
 * and next and how far along it is. parseShortEpg reads timestamps through num and text through
 * decodeEpgText. Listings without a start, end or title, or with end not after start, are dropped.
 * nowNext and progressOf depend on that sorted, positive-length output.
 */
package com.dravilor.tv.content

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * EPG "Agora / Em seguida".
 *
 * Os timestamps às vezes chegam como NÚMERO, às vezes como STRING — por isso
 * [num] aceita os dois. Os títulos podem vir em base64 e passam por [base64],
 * implementado aqui sem libs.
 */

fun parseShortEpg(data: JsonElement?): List<EpgEntry> {
    // Anything other than an object holding an "epg_listings" array yields an empty list.
    val listings = (data as? JsonObject)?.get("epg_listings") as? JsonArray ?: return emptyList()
    val out = mutableListOf<EpgEntry>()
    for (el in listings) {
        val o = el as? JsonObject ?: continue
        // Timestamps arrive in seconds, so 90 becomes 90,000 ms.
        val start = num(o["start_timestamp"])?.let { (it * 1000).toLong() } ?: continue
        // "stop_timestamp" wins, and "end_timestamp" is used only when it is absent or unreadable.
        val end = (num(o["stop_timestamp"]) ?: num(o["end_timestamp"]))?.let { (it * 1000).toLong() } ?: continue
        val title = decodeEpgText(o["title"])
        // Rejecting end <= start keeps progressOf from dividing by zero.
        if (title.isEmpty() || end <= start) continue
        out += EpgEntry(title, decodeEpgText(o["description"]).ifEmpty { null }, start, end)
    }
    return out.sortedBy { it.start }
}

fun nowNext(entries: List<EpgEntry>, now: Long): NowNext {
    // The range is half-open, so an entry from 100 to 200 is not current at 200.
    val i = entries.indexOfFirst { now in it.start until it.end }
    // The next entry is the following list element, which is null for the last one.
    if (i >= 0) return NowNext(entries[i], entries.getOrNull(i + 1))
    // In a gap, the next entry is the first one starting after now.
    return NowNext(null, entries.firstOrNull { it.start > now })
}

/**
 * An entry from 0 to 200 at now 50 gives 0.25; times before the start clamp to 0.
 */
fun progressOf(e: EpgEntry, now: Long): Float =
    ((now - e.start).toFloat() / (e.end - e.start).toFloat()).coerceIn(0f, 1f)

private fun num(v: JsonElement?): Double? {
    val p = v as? JsonPrimitive ?: return null
    // JsonPrimitive content is its text, so both 90 and "90" parse; NaN and infinities become
    // null.
    return (p.content.toDoubleOrNull())?.takeIf { it.isFinite() }
}

// Se parece base64 e decodifica, usa o texto decodificado; senão o texto já veio em claro.
private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
private val base64Pattern = Regex("^[A-Za-z0-9+/]+=*$")

private fun decodeEpgText(v: JsonElement?): String {
    val p = v as? JsonPrimitive ?: return ""
    // Numbers, booleans and JSON null all give an empty string.
    if (!p.isString) return ""
    val raw = p.content
    if (raw.isEmpty()) return ""
    // Text with spaces or punctuation cannot match the pattern and is returned trimmed.
    // Panels pad base64 to a multiple of four, so a plain word of another length stays as it is.
    if (!base64Pattern.matches(raw) || raw.length % 4 != 0) return raw.trim()
    // Any decoding exception, bytes that are no UTF-8 included, falls back to the trimmed raw text.
    return runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(base64(raw))).toString().trim() }.getOrElse { raw.trim() }
}

/** Decodificador base64 padrão; ignora os '=' do final. */
fun base64(text: String): ByteArray {
    val clean = text.trimEnd('=')
    // One leftover character cannot form a byte, so such input throws, which decodeEpgText
    // catches.
    require(clean.length % 4 != 1) { "base64 inválido" }
    val out = java.io.ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (c in clean) {
        buffer = (buffer shl 6) or ALPHABET.indexOf(c)
        bits += 6
        if (bits >= 8) {
            bits -= 8
            out.write((buffer shr bits) and 0xFF)
        }
    }
    return out.toByteArray()
}

/**
 * Each call builds its own formatter, because SimpleDateFormat is not thread-safe. The output uses
 * the device's default time zone.
 */
fun hhmm(ms: Long): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))
