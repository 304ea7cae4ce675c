/*
 * Builds each list item's key by passing the index and its item to key.
 */
package com.dravilor.tv.ui

class EpisodeKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
