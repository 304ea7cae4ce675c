/*
 * Pairs the current and following EpgEntry; either may be null.
 */
package com.dravilor.tv.content

data class NowNext(val now: EpgEntry?, val next: EpgEntry?)
