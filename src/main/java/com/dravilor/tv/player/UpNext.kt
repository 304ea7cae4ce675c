/*
 * Gives the 10-second up-next countdown, or null for live content or when index has reached
 * lastIndex.
 */
package com.dravilor.tv.player

const val UP_NEXT_SECONDS = 10

fun upNextAfterEnd(live: Boolean, index: Int, lastIndex: Int): Int? = if (live || index >= lastIndex) null else UP_NEXT_SECONDS
