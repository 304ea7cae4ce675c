/*
 * Turns a per-category key function into an index lookup over items; out-of-range indexes throw.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.Category

class CategoriesKeyAt(private val key: (Category) -> Any, private val items: List<Category>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
