/*
 * Keeps one page's grid scroll, observable filter text and a focus id.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Stato per pagina: griglia (scroll) + filtro. */
class ListState {
    val grid = LazyGridState()
    var filter by mutableStateOf("")
    /**
     * A plain field, not Compose state, so writing it triggers no recomposition.
     */
    var focusId: String? = null
}
