/*
 * Draws one live channel as a square focusable logo tile above a centred caption of its 1-based
 * position, a star when fav has it under Section.Live, and its name. Its onFocus, onLong and
 * onClick go to LiveEpgFocusAction, LiveFavToggleAction and LivePlayAction. Each is remembered on
 * the values it captures, so recomposition reuses the same object until one of them changes. The
 * tile modifier also passes through restoreFocus with mem and the channel id.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.dravilor.tv.content.GridItem
import com.dravilor.tv.content.Section

/**
 * Play receives playItems with the index taken from items, so i has to point at the same
 * channel in both lists.
 */
internal class LiveListItem(private val items: List<GridItem>, private val fav: FavState, private val mem: ListState, private val onFocus: (String) -> Unit, private val onPlay: (List<GridItem>, Int) -> Unit, private val playItems: List<GridItem>) {
    @Composable
    fun Item(i: Int) {
            val it = items[i]; val star = if (fav.has(Section.Live, it.id)) "★ " else ""
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The click action's keys include i and playItems, so a channel that moves to a
                // new index, or a changed play list, gets a fresh LivePlayAction.
                Focusable(restoreFocus(Modifier.fillMaxWidth().aspectRatio(1f), mem, it.id), padding = PaddingValues(12.dp), onFocus = remember(it, onFocus) { LiveEpgFocusAction(it, onFocus) }, onLong = remember(fav, it) { LiveFavToggleAction(fav, it) }, onClick = remember(it, mem, onPlay, playItems, i) { LivePlayAction(it, mem, onPlay, playItems, i) }) { LiveLogoContent(it).Content() }
                Text("${i + 1}  $star${it.name}", color = Palette.text, fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            }
    }
}
