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
