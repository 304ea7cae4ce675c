/*
 * Pairs a season number with the EpisodeRow list that belongs to it.
 */
package com.dravilor.tv.content

class SeasonRows(val number: Int, val rows: List<EpisodeRow>)
