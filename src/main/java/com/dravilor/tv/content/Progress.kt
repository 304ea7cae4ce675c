package com.dravilor.tv.content

import com.dravilor.tv.Store
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Хранилище прогресса просмотра и недавних в Store (ключ dravilor.progress.<playlistId>):
 *   · Позиции: пишутся с t ≥ 30 при известной длительности d; досмотренная запись СТИРАЕТСЯ
 *     (следующий просмотр начнётся с нуля); потолок 200 записей (вытеснение старейших по at).
 *   · Недавние: MRU не длиннее 30 записей.
 *   · «Продолжить просмотр»: фильмы — по vod:-ключам, сериалы — по series записей позиций.
 */
class Progress(private val store: Store, playlistId: Long, private val now: () -> Long = System::currentTimeMillis) {
    private val key = "dravilor.progress.$playlistId"
    private val json = Json { ignoreUnknownKeys = true }
    private var pos: MutableMap<String, Position>
    private var recent: MutableList<String>

    init {
        // Absent or undecodable stored data gives empty progress instead of a failed construction.
        val data = runCatching { json.decodeFromString<ProgressData>(store.get(key).orEmpty()) }
            .getOrDefault(ProgressData())
        pos = data.pos.toMutableMap()
        recent = data.recent.toMutableList()
    }

    /** Позиция для возобновления; null — с начала (нет записи или t < 30). */
    fun resumeAt(k: String): Long? = pos[k]?.takeIf { it.t >= MIN_RESUME_S }?.t

    /** Сохранить позицию; досмотренная запись удаляется. */
    fun save(k: String, t: Long, d: Long, series: String? = null) {
        // An early return keeps any earlier record for k unchanged.
        if (d <= 0 || t < MIN_RESUME_S) return    // длительность неизвестна или просмотр только начался
        if (isFinished(t, d)) pos.remove(k)
        else {
            pos[k] = Position(t, d, now(), series)
            // Over 200 after insert, drop the oldest by at: 201 entries removes one.
            if (pos.size > MAX_POSITIONS) pos.entries.sortedBy { it.value.at }
                .take(pos.size - MAX_POSITIONS).forEach { pos.remove(it.key) }
        }
        persist()
    }

    /** Файл доиграл до конца: запись стирается — повтор начнётся с нуля. */
    fun finished(k: String) { pos.remove(k); persist() }

    /** Поднимает канал в начало недавних (MRU); список свой для каждого плейлиста (ключ с playlistId). */
    fun addRecent(channelId: String) {
        // Removing first keeps each id once, so a repeat view just moves it to the front.
        recent.remove(channelId)
        recent.add(0, channelId)
        while (recent.size > MAX_RECENT) recent.removeAt(recent.lastIndex)
        persist()
    }

    /** Недавние в порядке просмотра (свежий — первым). */
    fun <T> pickRecent(items: List<T>, id: (T) -> String): List<T> = pickInOrder(recent, items, id)

    /** «Продолжить просмотр» по свежести позиции: фильмы — vod:-ключи, сериалы — series. */
    fun <T> pickContinue(movies: Boolean, items: List<T>, id: (T) -> String): List<T> {
        val ids = LinkedHashSet<String>()
        // Freshest first; the set keeps one entry per series, ranked by its newest episode.
        pos.entries.sortedByDescending { it.value.at }.forEach { (k, p) ->
            (if (movies) k.takeIf { it.startsWith("vod:") }?.substring(4) else p.series)?.let { ids.add(it) }
        }
        return pickInOrder(ids.toList(), items, id)
    }

    /**
     * Every change rewrites the whole serialized state.
     */
    private fun persist() = store.set(key, json.encodeToString(ProgressData(pos, recent)))

    /** Элементы в порядке ids; id, которых нет в items, пропускаются. */
    private fun <T> pickInOrder(ids: List<String>, items: List<T>, id: (T) -> String): List<T> {
        // If items share an id, the last one wins.
        val byId = items.associateBy(id)
        return ids.mapNotNull { byId[it] }
    }
}

/**
 * Caps and threshold as integer constants; isFinished below does not use them.
 */
private const val MAX_POSITIONS = 200
private const val MAX_RECENT = 30
private const val MIN_RESUME_S = 30

/** Finished once the remaining time is below 60 s or 5% of the duration, whichever is smaller. */
fun isFinished(t: Long, d: Long): Boolean =
    d - t < minOf(60.0, d * 0.05)
