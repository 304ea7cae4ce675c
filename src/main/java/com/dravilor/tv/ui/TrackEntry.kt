package com.dravilor.tv.ui

import androidx.media3.common.Tracks
import com.dravilor.tv.player.TrackOption

/**
 * Visible only in this file; pairs a TrackOption with its Media3 group.
 */
private class TrackEntry(val option: TrackOption, val group: Tracks.Group, val selected: Boolean)
