/*
 * Stores the user's EPG hour offset in the Store. Reads clamp to the allowed range, and missing or
 * unparseable values read as 0.
 */
package com.dravilor.tv.content

import com.dravilor.tv.Store

/** Preferências do app, guardadas no [Store]. */
class AppSettings(private val store: Store) {
    /** Quanto somar aos horários do EPG, em horas (-12..12). */
    var epgOffset: Int
        get() = (store.get(KEY) ?: "").toIntOrNull()?.coerceIn(-EPG_OFFSET_LIMIT, EPG_OFFSET_LIMIT) ?: 0
        set(v) = store.set(KEY, v.coerceIn(-EPG_OFFSET_LIMIT, EPG_OFFSET_LIMIT).toString())

    /**
     * A stored "15" reads back as 12, and setting -20 saves "-12".
     */
    private companion object {
        const val KEY = "dravilor.epgOffset"
    }
}

/*
 * Shifts guide entries by a whole number of hours, limited to EPG_OFFSET_LIMIT in each direction.
 */

/**
 * Ajuste manual de horário do guia (EPG), de hora em hora.
 */

/** Quanto o usuário pode empurrar o horário do guia, em cada sentido. */
const val EPG_OFFSET_LIMIT = 12

/** Desloca os horários em [hours] horas, sem mexer na duração de nada. */
fun shiftEpg(entries: List<EpgEntry>, hours: Int): List<EpgEntry> {
    // A zero offset returns the same list instance, not a copy.
    if (hours == 0) return entries
    // Multiplying by a Long literal keeps the math in Long, so 2 hours becomes 7,200,000 ms.
    val ms = hours * 3_600_000L
    return entries.map { it.copy(start = it.start + ms, end = it.end + ms) }
}
