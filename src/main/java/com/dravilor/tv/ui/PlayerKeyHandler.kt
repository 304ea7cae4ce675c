/*
 * Turns remote-control key presses on the player screen into playback actions. Media and channel
 * keys are checked first; the D-pad and enter keys act only when no controls, menu, error or
 * up-next prompt is showing. Live content changes the mapping: up, down and channel keys switch
 * items, while for other content left and right seek. Returning true consumes the key, and false
 * lets it reach the focused overlay or other handlers.
 */
package com.dravilor.tv.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

import com.dravilor.tv.content.PlayItem
import com.dravilor.tv.content.Progress

internal class PlayerKeyHandler(private val live: Boolean,
        private val player: ExoPlayer,
        private val seekAmount: MutableIntState,
        private val seekStamp: MutableIntState,
        private val durMs: MutableLongState,
        private val items: List<PlayItem>,
        private val progress: Progress,
        private val index: MutableIntState,
        private val useAlt: MutableState<Boolean>,
        private val retries: MutableIntState,
        private val showControls: MutableState<Boolean>,
        private val showMenu: MutableState<Boolean>,
        private val error: MutableState<String?>,
        private val upNext: MutableState<Int?>,
        private val interaction: MutableIntState) : (KeyEvent) -> Boolean {
    override fun invoke(evt: KeyEvent): Boolean {
            // Only key-down acts, so each press triggers one action, and key-up events pass
            // through unconsumed.
            if (evt.type != KeyEventType.KeyDown) return false
            val code = evt.key.nativeKeyCode
            // Media and channel keys are handled even while an overlay is visible
            when (code) {
                NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                NativeKeyEvent.KEYCODE_MEDIA_PLAY,
                NativeKeyEvent.KEYCODE_MEDIA_PAUSE -> { togglePlay(player); return true }
                // The step sign is inverted for live content: next and channel up pass -1 when
                // live and 1 otherwise, and previous and channel down the reverse.
                NativeKeyEvent.KEYCODE_MEDIA_NEXT -> { zap(items, live, player, progress, index, useAlt, retries, if (live) -1 else 1); return true }
                NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS -> { zap(items, live, player, progress, index, useAlt, retries, if (live) 1 else -1); return true }
                NativeKeyEvent.KEYCODE_CHANNEL_UP -> { zap(items, live, player, progress, index, useAlt, retries, if (live) -1 else 1); return true }
                NativeKeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(items, live, player, progress, index, useAlt, retries, if (live) 1 else -1); return true }
                // Live content does not seek, and returning !live leaves the key unconsumed there
                // so that it can still reach other handlers.
                NativeKeyEvent.KEYCODE_MEDIA_REWIND -> { if (!live) { seekBy(player, seekAmount, seekStamp, durMs, -1) }; return !live }
                NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { if (!live) { seekBy(player, seekAmount, seekStamp, durMs, 1) }; return !live }
            }
            // While any overlay is visible the remaining keys are not consumed here, so the
            // focused overlay handles navigation and enter itself.
            if (showControls.value || showMenu.value || error.value != null ||
                    upNext.value != null) return false
            when (code) {
                // Enter toggles playback only for non-live content but always reveals the
                // controls; show also receives the interaction state.
                NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.KEYCODE_ENTER, NativeKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    if (!live) { togglePlay(player) }; show(showControls, interaction); return true
                }
                NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (live) show(showControls, interaction) else seekBy(player, seekAmount, seekStamp, durMs, -1); return true
                }
                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (live) show(showControls, interaction) else seekBy(player, seekAmount, seekStamp, durMs, 1); return true
                }
                // On live content, up and down switch items with -1 and 1, matching channel up and
                // down; otherwise they only open the controls.
                NativeKeyEvent.KEYCODE_DPAD_UP -> {
                    if (live) zap(items, live, player, progress, index, useAlt, retries, -1) else show(showControls, interaction); return true
                }
                NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (live) zap(items, live, player, progress, index, useAlt, retries, 1) else show(showControls, interaction); return true
                }
            }
        // Any other key, back included, is left unconsumed.
        return false
    }
}
