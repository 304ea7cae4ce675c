/*
 * Renders one season entry of a lazy list and marks it when its index equals the shared season
 * state.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dravilor.tv.content.SeasonRows

// Item content for the season list; clicking an entry makes it the selected season.
class SeasonItem(
    private val items: List<SeasonRows>,
    private val seasonState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val s = items[index]
        // Selection is positional: with seasonState at 2, only the third row is marked selected,
        // whatever season it holds.
        Focusable(
            selected = index == seasonState.value,
            onClick = { seasonState.value = index },
            content = { RowLabel(seasonLabel(s), Modifier.padding(horizontal = 24.dp, vertical = 14.dp), Color.White) },
        )
    }
}
