/*
 * Keeps favourite ids per Section for one playlist. It loads them once from the Store and rewrites
 * the whole list on each toggle.
 */
package com.dravilor.tv.content

import com.dravilor.tv.Store

/**
 * Favoritos do usuário — persistidos por playlist.
 *
 * Chave composta `TIPO:id`.
 */
class Favorites(private val store: Store, playlistId: Long) {
    /**
     * Each playlist has its own storage key.
     */
    private val key = "dravilor.favorites.$playlistId"
    /**
     * Newline-separated entries with blank lines dropped; the set keeps insertion order and
     * removes duplicates.
     */
    private val ids = LinkedHashSet<String>((store.get(key) ?: "").lines().filter { it.isNotBlank() })

    /**
     * The section prefix keeps equal ids in different sections apart.
     */
    private fun k(kind: Section, id: String) = "${kind.name}:$id"

    fun isFavorite(kind: Section, id: String): Boolean = k(kind, id) in ids

    /** Ids favoritos de um tipo, mais recente primeiro. */
    fun ids(kind: Section): List<String> =
        ids.filter { it.startsWith("${kind.name}:") }.map { it.substringAfter(':') }.reversed()

    /** Alterna e retorna o novo estado (true = agora é favorito). */
    fun toggle(kind: Section, id: String): Boolean {
        val key = k(kind, id)
        // Removing then re-adding an id moves it to the end, so it lists as newest.
        val nowFav = if (key in ids) { ids.remove(key); false } else { ids.add(key); true }
        // this.key is the storage key, because the local key shadows it.
        store.set(this.key, ids.joinToString("\n"))
        return nowFav
    }
}
