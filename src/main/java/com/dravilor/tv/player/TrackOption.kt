/*
 * Holds one selectable track, and pickByLang compares its lang by exact equality.
 */
package com.dravilor.tv.player

data class TrackOption(val id: Int, val label: String, val lang: String)
