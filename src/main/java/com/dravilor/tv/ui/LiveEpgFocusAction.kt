/*
 * Focus action that hands a channel's epg to onFocus, skipping null epg.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.GridItem

internal class LiveEpgFocusAction(private val item: GridItem, private val onFocus: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        item.epg?.let(onFocus)
    }
}
