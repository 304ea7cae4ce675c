package com.dravilor.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dravilor.tv.content.DisplayRow
import com.dravilor.tv.content.Grouped
import com.dravilor.tv.content.SeasonRows

// Item content for the episode rows of the current season.
class DisplayRowItem(
    private val items: List<DisplayRow>,
    private val grouped: Grouped?,
    private val filterState: MutableState<String?>,
    private val current: SeasonRows?,
    private val onPlay: (MediaItem) -> Unit,
    private val seriesId: String,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val row = items[p2]
        // Rows fill the width and, unlike seasons, have no selected state.
        Focusable(
            modifier = Modifier.fillMaxWidth(),
            onClick = { rowClick(grouped, current, row, onPlay, filterState, seriesId) },
            content = { rowContent(row) },
        )
    }
}
