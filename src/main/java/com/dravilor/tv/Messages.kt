package com.dravilor.tv

import com.dravilor.tv.portal.TvMessage

/**
 * Avisos do painel (mensagem manual). Salva os IDs que JA foram vistos para
 * nao repetir depois de fechado. Limita quantos guarda para nao crescer para
 * sempre. Logica em objeto puro (sem Android).
 */
object Messages {
    /**
     * Absent key gives an empty list; unparseable entries are skipped.
     */
    private const val KEY = "messagesSeen"
    private const val KEEP = 50

    fun seen(store: Store): List<Long> =
        store.get(KEY)?.split(',')?.mapNotNull { it.toLongOrNull() } ?: emptyList()

    fun markSeen(store: Store, id: Long) {
        // A re-marked id moves to the end; only the last 50 survive, so marking a 51st drops the
        // oldest.
        val all = (seen(store).filter { it != id } + id).takeLast(KEEP)
        store.set(KEY, all.joinToString(","))
    }

    /** Avisos ainda nao vistos, do mais antigo para o mais novo. */
    fun unseen(messages: List<TvMessage>, seen: List<Long>): List<TvMessage> =
        messages.filterNot { it.id in seen.toSet() }.sortedBy { it.id }
}
