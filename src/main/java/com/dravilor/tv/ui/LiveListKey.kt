/*
 * Adapts an (index, item) key function to index-only by looking up items[i].
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.GridItem

internal class LiveListKey(private val key: (Int, GridItem) -> Any, private val items: List<GridItem>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key.invoke(i, items[i])
}
