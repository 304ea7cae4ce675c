/*
 * Turns an item-aware span function into the (scope, index) form a lazy grid span takes, reading
 * items[i].
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dravilor.tv.content.GridItem

internal class LiveListSpan(private val span: (LazyGridItemSpanScope, Int, GridItem) -> GridItemSpan, private val items: List<GridItem>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Throws if i is outside items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span.invoke(scope, i, items[i])
}
