/*
 * Toggles the item's id in fav under Section.Live; LiveListItem uses it as onLong.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.GridItem
import com.dravilor.tv.content.Section

internal class LiveFavToggleAction(private val fav: FavState, private val item: GridItem) : Function0<Unit> {
    override fun invoke() {
        fav.toggle(Section.Live, item.id)
    }
}
