/*
 * Defines three buffer presets, each with a display label and four millisecond values, saved in a
 * Store under one key by constant name.
 */
package com.dravilor.tv.player

import com.dravilor.tv.Store

enum class BufferLevel(
    val label: String,
    val minMs: Int,
    val maxMs: Int,
    val playMs: Int,
    val rebufferMs: Int,
) {
    NORMAL("Normal", 15_000, 30_000, 2_500, 5_000),
    LARGE("Grande", 30_000, 60_000, 5_000, 10_000),
    MAX("Máximo", 50_000, 120_000, 8_000, 20_000);

    companion object {
        private const val KEY = "dravilor.buffer"

        /**
         * A missing or unknown stored name falls back to NORMAL.
         */
        fun load(store: Store): BufferLevel = entries.find { it.name == store.get(KEY) } ?: NORMAL

        fun save(store: Store, level: BufferLevel) = store.set(KEY, level.name)
    }
}
