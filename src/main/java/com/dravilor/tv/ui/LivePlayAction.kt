/*
 * Click action that plays a live channel only when it has a url.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.GridItem

internal class LivePlayAction(private val item: GridItem, private val mem: ListState, private val onPlay: (List<GridItem>, Int) -> Unit, private val items: List<GridItem>, private val i: Int) : Function0<Unit> {
    override fun invoke() {
        if (item.url != null) {
                // Stored before onPlay, recording this channel in mem.
                mem.focusId = item.id
                onPlay(items, i)
            }
    }
}
