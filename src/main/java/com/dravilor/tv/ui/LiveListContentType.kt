package com.dravilor.tv.ui

import com.dravilor.tv.content.GridItem

internal class LiveListContentType(private val items: List<GridItem>) : Function1<Int, Any?> {
    // Every item shares the same (null) content type.
    override fun invoke(i: Int): Any? {
        // Index access still throws when i is outside items.
        items[i]
        return null
    }
}
