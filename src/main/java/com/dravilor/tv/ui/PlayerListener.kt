/*
 * Mirrors ExoPlayer events into Compose state for the player screen. Playback state drives
 * buffering, clears retries and errors once ready, and when non-live content ends it records
 * progress and then either offers the next item or exits. Errors go to onFail by error code name,
 * and track changes rebuild the audio and subtitle lists and report video problems through
 * onNoVideo.
 */
package com.dravilor.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks

import com.dravilor.tv.content.PlayItem
import com.dravilor.tv.content.Progress
import com.dravilor.tv.player.TrackOption
import com.dravilor.tv.player.langKey
import com.dravilor.tv.player.noVideoNotice
import com.dravilor.tv.player.trackLabel
import com.dravilor.tv.player.upNextAfterEnd

internal class PlayerListener(private val live: Boolean,
        private val items: List<PlayItem>,
        private val progress: Progress,
        private val onExit: () -> Unit,
        private val buffering: MutableState<Boolean>,
        private val retries: MutableIntState,
        private val error: MutableState<String?>,
        private val playbackStarted: MutableState<Boolean>,
        private val index: MutableIntState,
        private val upNext: MutableState<Int?>,
        private val isPlaying: MutableState<Boolean>,
        private val onFail: State<(String) -> Unit>,
        private val onNoVideo: State<(String?) -> Unit>,
        private val audioTracks: MutableState<List<TrackEntry>>,
        private val subTracks: MutableState<List<TrackEntry>>) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        buffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            // Reaching READY resets the retry count and error, so a later failure starts counting
            // from zero again.
            retries.intValue = 0
            error.value = null
            playbackStarted.value = true
        }
        if (state == Player.STATE_ENDED && !live) {
            // Items whose progressKey is null record nothing.
            items[index.intValue].progressKey?.let { progress.finished(it) }
            upNext.value = upNextAfterEnd(live, index.intValue, items.lastIndex)
            // A null result from upNextAfterEnd means nothing is offered, so the screen exits
            // instead of showing a prompt.
            if (upNext.value == null) onExit()
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlayerError(e: PlaybackException) {
        onFail.value(e.errorCodeName)
    }

    /**
     * i counts only the kept groups of this type, so it is the position in the filtered list, not
     * in t.groups; each entry takes its label and language from the group's first format.
     */
    private fun trackEntries(t: Tracks, type: Int): List<TrackEntry> = t.groups
        .filter { it.type == type && it.length > 0 }
        .mapIndexed { i, g ->
            val f = g.getTrackFormat(0)
            TrackEntry(
                TrackOption(i, trackLabel(f.language, f.label, i), langKey(f.language)),
                g, g.isSelected
            )
        }

    override fun onTracksChanged(tracks: Tracks) {
        // Each non-empty video group becomes its mime type, falling back to codecs and then an
        // empty string, paired with whether it is supported; noVideoNotice's result goes to
        // onNoVideo.
        onNoVideo.value(noVideoNotice(tracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
            .map { g ->
                val f = g.getTrackFormat(0)
                (f.sampleMimeType ?: f.codecs ?: "") to g.isSupported
            }))
        audioTracks.value = trackEntries(tracks, C.TRACK_TYPE_AUDIO)
        subTracks.value = trackEntries(tracks, C.TRACK_TYPE_TEXT)
    }
}
