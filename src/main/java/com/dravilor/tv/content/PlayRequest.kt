/*
 * Bundles playable items with the index to start from and a live flag.
 */
package com.dravilor.tv.content

data class PlayRequest(val items: List<PlayItem>, val index: Int, val live: Boolean)
