/*
 * One guide programme, with start and end both in epoch milliseconds.
 */
package com.dravilor.tv.content

data class EpgEntry(
    val title: String,
    val description: String?,
    val start: Long,   // epoch millis
    val end: Long
)
