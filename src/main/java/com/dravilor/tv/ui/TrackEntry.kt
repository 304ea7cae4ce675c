package com.dravilor.tv.ui

import androidx.media3.common.Tracks
import com.dravilor.tv.player.TrackOption

/**
 * Pairs a TrackOption with its Media3 group.
 */
class TrackEntry(val option: TrackOption, val group: Tracks.Group, val selected: Boolean)
