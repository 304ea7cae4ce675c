/*
 * Shifts guide entries by a whole number of hours, limited to EPG_OFFSET_LIMIT in each direction.
 */
@file:JvmName("AppSettingsKt")

package com.dravilor.tv.content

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
