/*
 * Data class pairing a list of SeasonRows with one bilingual flag.
 */
package com.dravilor.tv.content

class Grouped(
    val seasons: List<SeasonRows>,
    val bilingual: Boolean,
)
