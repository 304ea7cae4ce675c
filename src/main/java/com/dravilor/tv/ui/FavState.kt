package com.dravilor.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.dravilor.tv.content.Favorites
import com.dravilor.tv.content.Section

/** Stato dei preferiti, osservabile da Compose (leggere tick fa ricomporre chi lo osserva). */
class FavState(private val favorites: Favorites) {
    var tick by mutableIntStateOf(0)
    /**
     * Reading tick here makes Compose callers of has() recompose whenever toggle bumps it.
     */
    fun has(kind: Section, id: String): Boolean { tick; return favorites.isFavorite(kind, id) }
    /**
     * The bump comes after the change, so recomposed readers see the new favorite state.
     */
    fun toggle(kind: Section, id: String) { favorites.toggle(kind, id); tick++ }
}
