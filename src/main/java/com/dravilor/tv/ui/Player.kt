/*
 * Plays a list of live channels or on-demand items in a full-screen ExoPlayer and drives
 * everything around it from Compose state. PlayerScreen keeps that state in remembered holders and
 * passes the holders themselves to the top-level helpers below, so the helpers, the listener and
 * the key handler write the same values the UI reads. A change to index, useAlt or attempt
 * restarts both the load effect and the start-watchdog effect. Failures go through handleFailure,
 * which uses nextAfterFailure to choose the alternative URL, a reconnect or the error card.
 * Progress is saved about every ten seconds while playing, on zapping and on dispose. Chosen audio
 * and subtitle languages are kept in Store and applied again when tracks appear.
 */
package com.dravilor.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import com.dravilor.tv.DeviceDiagnostics
import com.dravilor.tv.Store
import com.dravilor.tv.Strings
import com.dravilor.tv.content.EpgEntry
import com.dravilor.tv.content.PlayItem
import com.dravilor.tv.content.PlayRequest
import com.dravilor.tv.content.Progress
import com.dravilor.tv.player.BufferLevel
import com.dravilor.tv.player.ErrorReporter
import com.dravilor.tv.player.FailAction
import com.dravilor.tv.player.LIVE_START_TIMEOUT_MS
import com.dravilor.tv.player.VOD_START_TIMEOUT_MS
import com.dravilor.tv.player.clock
import com.dravilor.tv.player.hostOf
import com.dravilor.tv.player.nextAfterFailure
import com.dravilor.tv.player.pickByLang
import com.dravilor.tv.player.playErrorHint
import com.dravilor.tv.player.seekStep
import com.dravilor.tv.portal.LogContext
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Store key for the last chosen audio language. The language effect reads it and the audio menu
 * writes it.
 */
private const val KEY_AUDIO_LANG = "dravilor.lang.audio"
/**
 * Store key for the subtitle choice. An empty value, written when the user picks "Desligada",
 * means subtitles off; null means no choice has been made yet.
 */
private const val KEY_SUB_LANG = "dravilor.lang.sub"

/**
 * Full-screen player for live channels, movies and series: ExoPlayer without its own
 * controller, click-summoned controls, remembered audio/subtitle languages, resume
 * position and a switch to the alternative URL before an error shows.
 */
@Composable
fun PlayerScreen(
    request: PlayRequest,
    store: Store,
    progress: Progress,
    epg: suspend (String) -> List<EpgEntry>,
    reporter: ErrorReporter,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val live = request.live
    val items = request.items
    // Clamped so an out-of-range request index can't break items[index]. For example, index 7 in a
    // 5-item list starts at 4.
    val indexState = remember { mutableIntStateOf(request.index.coerceIn(0, items.lastIndex)) }
    val index by indexState
    // When true, the url below uses item.altUrl. Every move to another item resets it to false.
    val useAltState = remember { mutableStateOf(false) }
    val useAlt by useAltState
    // Reload key: a retry or a reconnect bumps it. retries counts the reconnects since the last start.
    val attemptState = remember { mutableIntStateOf(0) }
    var attempt by attemptState
    val retriesState = remember { mutableIntStateOf(0) }
    var retries by retriesState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val bufferingState = remember { mutableStateOf(true) }
    var buffering by bufferingState
    var notice by remember { mutableStateOf<String?>(null) }
    // Non-null while a no-video episode is flagged. handleNoVideo reports only when this changes
    // from null.
    val noVideoUrl = remember { mutableStateOf<String?>(null) }
    // Computed once per screen. A null value means the error card shows no codec hint.
    val hevcHint = remember { playErrorHint(DeviceDiagnostics.hasHevc) }
    // The listener sets this once playback has started. The watchdog fails the attempt if it is
    // still false when the timeout runs out.
    val startedOkState = remember { mutableStateOf(false) }
    var startedOk by startedOkState

    val playingState = remember { mutableStateOf(true) }
    val playing by playingState
    val controlsState = remember { mutableStateOf(false) }
    var controls by controlsState
    // Starts true on live so the channel card shows at once; the load effect hides it again 4s
    // later.
    var infoVisible by remember { mutableStateOf(live) }
    // A counter bumped on user actions. Its only role is as a key of the auto-hide effect, so each
    // bump restarts the 5s timer.
    val interactionState = remember { mutableIntStateOf(0) }
    var interaction by interactionState

    var positionMs by remember { mutableLongStateOf(0L) }
    val durationState = remember { mutableLongStateOf(0L) }
    var durationMs by durationState
    // Slider position while the user drags. Null means the slider follows playback.
    var scrub by remember { mutableStateOf<Float?>(null) }
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState

    // Track lists, the seek indicator and the next-item countdown.
    val audioTracksState = remember { mutableStateOf<List<TrackEntry>>(emptyList()) }
    val audioTracks by audioTracksState
    val subTracksState = remember { mutableStateOf<List<TrackEntry>>(emptyList()) }
    val subTracks by subTracksState
    val subsOffState = remember { mutableStateOf(false) }
    var subsOff by subsOffState
    val seekAmountState = remember { mutableIntStateOf(0) }
    var seekAmount by seekAmountState
    val seekStampState = remember { mutableIntStateOf(0) }
    // Bumped on every seek so the indicator effect restarts even when the amount shown stays the
    // same.
    val seekStamp by seekStampState
    // Seconds left on the next-item countdown, or null when no countdown is running.
    val upNextState = remember { mutableStateOf<Int?>(null) }
    var upNext by upNextState
    // Remembered once and given the state holders rather than their values, so it is not rebuilt
    // when index changes.
    val playNext = remember { PlayNextAction(items, upNextState, indexState, useAltState, retriesState) }

    val item = items[index]
    // Falls back to the main URL when useAlt is set but the item has no altUrl.
    val url = (if (useAlt) item.altUrl else null) ?: item.url

    // Buffer sizes come from the stored setting, read once per player.
    val level = remember { BufferLevel.load(store) }
    // Remembered without a key, so one player serves every item and attempt; new sources go in
    // with setMediaItem. Load errors are retried at least once on live and three times on demand
    // before being surfaced, which makes a live failure reach the failover sooner. The four buffer
    // values map to the min, max, start and after-rebuffer thresholds.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        // Bounded connect and read time so an unreachable host fails fast.
                        DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                            .setConnectTimeoutMs(8_000)
                            .setReadTimeoutMs(8_000),
                    ),
                ).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(if (live) 1 else 3)),
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        level.minMs,
                        level.maxMs,
                        level.playMs,
                        level.rebufferMs,
                    )
                    .build(),
            )
            .build()
    }

    // The player's helpers, bound to this screen's state.
    fun saveProgress() {
        saveProgress(items, live, player, progress, indexState)
    }

    // Seeks with the growing step in the given direction and flashes the accumulated amount.
    fun seekBy(direction: Int) {
        seekBy(player, seekAmountState, seekStampState, durationState, direction)
    }

    fun showControls() {
        show(controlsState, interactionState)
    }

    fun togglePlay() {
        togglePlay(player)
    }

    // Steps through the list, wrapping at both ends.
    fun zap(direction: Int) {
        zap(items, live, player, progress, indexState, useAltState, retriesState, direction)
    }

    // Failures go through the failover rule: alternative URL, reconnects, then the error card.
    val onFailState = rememberUpdatedState { reason: String ->
        handleFailure(live, item, reporter, useAltState, retriesState, attemptState, url, errorState, reason)
    }
    // rememberUpdatedState keeps one holder whose lambda is replaced on each recomposition, so the
    // once-built listener and the watchdog always fail the current item and url. retriesState goes
    // in as the reconnect count and attemptState as the reload key.
    val onFail by onFailState
    // No video track can be decoded: show the notice and report it.
    val onNoVideo = rememberUpdatedState { text: String? ->
        handleNoVideo(reporter, item, noVideoUrl, url, live, if (text != null) url else null)
        // A non-null text shows the top banner; null hides it.
        notice = text
    }

    // Keyed on player, which never changes, so the listener is added once and the cleanup runs
    // only when the screen leaves composition.
    DisposableEffect(player) {
        val listener = PlayerListener(
            live, items, progress, onExit, bufferingState, retriesState, errorState, startedOkState,
            indexState, upNextState, playingState, onFailState, onNoVideo, audioTracksState, subTracksState,
        )
        player.addListener(listener)
        onDispose {
            // Runs before release, while the player still reports position and duration for the
            // save.
            saveProgress()
            player.removeListener(listener)
            player.release()
        }
    }

    val requester = remember { FocusRequester() }

    // Hide the system bars while playing; they come back on swipe and on dispose.
    val view = androidx.compose.ui.platform.LocalView.current
    DisposableEffect(Unit) {
        // When the context is not an Activity, bars is null and nothing is hidden.
        val window = (context as? android.app.Activity)?.window
        val bars = window?.let {
            androidx.core.view.WindowCompat.getInsetsController(it, view)
        }
        bars?.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        bars?.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat
            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // SystemBarsRestorer is the effect's dispose result, so its cleanup runs when the screen
        // leaves. It receives bars, which may be null.
        SystemBarsRestorer(bars)
    }

    // A new item, a switch to altUrl or a retry each cancel the running block, reset the flags and
    // reload from scratch.
    LaunchedEffect(index, useAlt, attempt) {
        error = null
        buffering = true
        startedOk = false
        upNext = null
        // The old source is stopped and cleared before the new item is set and prepared.
        player.stop()
        player.clearMediaItems()
        // Live never resumes. An on-demand item resumes at progress.resumeAt, which is in seconds,
        // hence the * 1000 below: 754 becomes 754_000 ms. Items without a key or a saved position
        // start at 0.
        val start = if (live) null else item.progressKey?.let(progress::resumeAt)
        player.setMediaItem(MediaItem.fromUri(url), (start ?: 0L) * 1000)
        // Only live items with a recentId are recorded, once per start, including each reconnect.
        if (live) item.recentId?.let(progress::addRecent)
        player.prepare()
        player.playWhenReady = true
        // Live: show the channel info card for 4s after each start.
        infoVisible = live
        if (live) {
            // The next restart cancels this delay, so a reconnect within 4s shows the card for a
            // fresh 4s.
            delay(4000)
            infoVisible = false
        }
    }
    // Start watchdog: fail once the grace runs out without a started playback,
    // even if nothing threw.
    LaunchedEffect(index, useAlt, attempt) {
        // Keyed like the load effect, so each attempt gets a fresh grace period, and a restart
        // before the timeout cancels the pending check.
        delay(if (live) LIVE_START_TIMEOUT_MS else VOD_START_TIMEOUT_MS)
        // The error == null check stops a timeout from failing again once the error card is
        // already up.
        if (!startedOk && error == null) onFail("START_TIMEOUT")
    }

    // Apply the remembered audio/subtitle language.
    LaunchedEffect(audioTracks.size, subTracks.size, index) {
        // Keyed on list sizes and index, so it reruns when tracks arrive for a new item. A list
        // that changes without changing size does not rerun it.
        val wantedAudio = store.get(KEY_AUDIO_LANG)
        if (wantedAudio != null) {
            // pickByLang chooses among the options, and the chosen one is matched back to its
            // TrackEntry by id. A track that is already selected is left alone, so no override is
            // rebuilt.
            pickByLang(audioTracks.map(TrackEntry::option), wantedAudio)?.let { opt ->
                audioTracks.firstOrNull { it.option.id == opt.id }
                    ?.takeIf { !it.selected }
                    ?.let { player.selectTrack(it) }
            }
        }
        val wantedSub = store.get(KEY_SUB_LANG)
        if (wantedSub != null) {
            // Empty means the user turned subtitles off, so text tracks are disabled whatever
            // tracks are available.
            if (wantedSub.isEmpty()) {
                player.setSubsEnabled(false)
                subsOff = true
            } else {
                // setSubsEnabled(true) runs before selectTrack so the chosen track is not left
                // under a disabled text type.
                pickByLang(subTracks.map(TrackEntry::option), wantedSub)?.let { opt ->
                    subTracks.firstOrNull { it.option.id == opt.id }
                        ?.takeIf { !it.selected }
                        ?.let {
                            player.setSubsEnabled(true)
                            subsOff = false
                            player.selectTrack(it)
                        }
                }
            }
        }
    }

    // Position and duration every 500ms; position save + watched-marking ~every 10s.
    LaunchedEffect(Unit) {
        // tick counts 500ms steps, so tick % 20 == 0 comes about every 10s. The save happens only
        // while isPlaying, so paused or buffering time is not saved again and again.
        var tick = 0
        while (true) {
            tick++
            if (tick % 20 == 0 && player.isPlaying) saveProgress()
            positionMs = player.currentPosition
            val d = player.duration
            // C.TIME_UNSET means the duration is unknown and becomes 0, which the slider and
            // seekBy treat as no known length.
            durationMs = if (d == C.TIME_UNSET) 0L else d
            delay(500)
        }
    }

    // OSD auto-hide (≥5s idle, refreshed by interaction).
    LaunchedEffect(controls, interaction, playing, menu) {
        // Any key change restarts the delay. While paused or while the menu is open, the controls
        // stay up.
        if (controls && playing && !menu) {
            delay(5000)
            controls = false
        }
    }

    // Keep focus on the root while no OSD is up so transport keys and taps reach
    // the player; the OSD/menu own focus while shown.
    LaunchedEffect(controls, menu, error) { if (!controls && !menu && error == null) runCatching { requester.requestFocus() } }

    // Seek indicator: the stamp ticks on every seek; the indicator clears ~1.5s
    // after the last one.
    LaunchedEffect(seekStamp) {
        // seekStamp starts at 0, so nothing clears on first composition. Each later stamp restarts
        // the 1.5s timer.
        if (seekStamp > 0) {
            delay(1500)
            seekAmount = 0
        }
    }

    // Next-item countdown: ticks once a second and plays the next item at the end.
    LaunchedEffect(upNext) {
        // Null means no countdown, and the effect ends until upNext changes.
        val current = upNext ?: return@LaunchedEffect
        delay(1000)
        // Each step waits one second and rewrites upNext, which restarts this effect. Starting at
        // 10 gives 10, 9, …, 1 and then the next item, about 10s in all.
        if (current <= 1) playNext() else upNext = current - 1
    }

    // Back closes the menu first; only a second back leaves the player.
    BackHandler { if (menu) menu = false else onExit() }

    // The root box owns focus and input. Taps and double taps come through pointerInput, and keys
    // come through the PlayerKeyHandler, which gets the same state holders.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(requester)
            .focusable()
            .pointerInput(live) {
                // Double tap seeks only on demand: the left half seeks back and the right half
                // forward. On a 1920px-wide view, a tap at x=700 is below 960 and seeks back.
                detectTapGestures(
                    onDoubleTap = { offset ->
                        if (!live) seekBy(if (offset.x < size.width / 2f) -1 else 1)
                    },
                    onTap = {
                        // Taps are ignored while the countdown card is up.
                        if (upNext != null) return@detectTapGestures
                        if (controls) controls = false else showControls()
                    },
                )
            }
            .onPreviewKeyEvent(
                remember {
                    // Remembered without keys, so it is built once, with state holders rather than
                    // values.
                    PlayerKeyHandler(
                        live, player, seekAmountState, seekStampState, durationState, items, progress, indexState,
                        useAltState, retriesState, controlsState, menuState, errorState, upNextState, interactionState,
                    )
                },
            ),
    ) {
        // Native PlayerView with the system controller off (our OSD replaces it).
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    // isFocusable false keeps focus on the Compose root so keys reach the handler
                    // above. keepScreenOn keeps the display awake while the view is shown.
                    useController = false
                    this.player = player
                    isFocusable = false
                    keepScreenOn = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Buffering spinner.
        if (buffering && error == null) Center { CircularProgressIndicator() }

        // Notice banner at the top while no error is shown.
        if (error == null) {
            // The banner is hidden while the error card is up, but notice keeps its text.
            notice?.let { text ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Text(
                        text,
                        Modifier
                            .background(Color(0xCC000000))
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = Color.White,
                        fontSize = 18.sp,
                    )
                }
            }
        }

        // Terminal error card with retry / cancel.
        error?.let { message ->
            Center {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(message, color = Color.White, fontSize = 20.sp)
                    // Device codec hint, when there is one.
                    hevcHint?.let { Text(it, color = Color(0xFFB8C4CC), fontSize = 16.sp) }
                    ButtonRow {
                        // Retry bumps attempt, which restarts the load and the watchdog, and
                        // zeroes the reconnect count so failover starts over. useAlt is left as it
                        // was.
                        AppButton(Strings.retry, primary = true, onClick = {
                            attempt++
                            retries = 0
                        })
                        AppButton(Strings.cancel, onClick = onExit)
                    }
                }
            }
        }

        // Seek indicator.
        if (seekAmount != 0) {
            // SeekLabel is given the holder itself rather than its value.
            Center { SeekLabel(seekAmountState) }
        }

        // Auto-next countdown card: countdown + next title + play now / cancel.
        upNext?.let { count ->
            Column(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(32.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // count is upNext, shown from 10 down to 1.
                Text(Strings.upNextIn(count), color = Color.White, fontSize = 20.sp)
                // On the last item no title shows, and playNext does not advance at the end of the
                // countdown.
                items.getOrNull(index + 1)?.let { next ->
                    Text(
                        next.title,
                        color = Palette.dim,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                ButtonRow {
                    // playNext is the click handler, the same action the countdown runs when it
                    // reaches the end.
                    AppButton("Assistir agora", playNext, true, true)
                    AppButton("Cancelar", onClick = onExit)
                }
            }
        }

        // Live channel info card: shown after each start and while the controls are up.
        if (live && (infoVisible || controls)) {
            // number is the 1-based position in the list, so index 0 shows as 1.
            LiveInfo(
                name = item.title,
                number = index + 1,
                epgId = item.epgId,
                epg = epg,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Click-summoned controls: title + close, then ⏮ · ⏪ · play/pause · ⏩ · ⏭ ·
        // audio/subs (no seeking on live), and the timeline for non-live items.
        if (controls) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        item.title,
                        color = Color.White,
                        fontSize = 22.sp,
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    AppButton("Fechar", onClick = onExit)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    ButtonRow {
                        // ⏮ and ⏭ wrap through zap, so ⏮ on the first item goes to the last. Both
                        // buttons are disabled when there is a single item.
                        AppButton("⏮", enabled = items.size > 1, onClick = { zap(-1) })
                        if (!live) AppButton("◀◀", onClick = {
                            seekBy(-1)
                            interaction++
                        })
                        // The label follows playing, which the listener updates.
                        AppButton(if (playing) "⏸" else "▶", {
                            togglePlay()
                            interaction++
                        }, true, true)
                        if (!live) AppButton("▶▶", onClick = {
                            seekBy(1)
                            interaction++
                        })
                        AppButton("⏭", enabled = items.size > 1, onClick = { zap(1) })
                        AppButton("Áudio e legenda", onClick = { menu = true })
                    }
                }
                if (!live) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(clock(positionMs), color = Color.White, fontSize = 16.sp)
                        // scrub wins while dragging. Otherwise 30_000 ms of 120_000 gives 0.25,
                        // and a duration of 0 gives 0, so the slider sits at the start.
                        val progressFraction = scrub
                            ?: if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                        // Dragging only updates scrub; the seek happens once, in
                        // onValueChangeFinished. For example, 0.5 of 120_000 ms seeks to 60_000.
                        // scrub then returns to null so the slider follows the player again.
                        Slider(
                            value = progressFraction,
                            onValueChange = {
                                scrub = it
                                interaction++ // keep the OSD alive while scrubbing
                            },
                            modifier = Modifier.weight(1f),
                            onValueChangeFinished = {
                                scrub?.let { player.seekTo((it * durationMs).toLong()) }
                                scrub = null
                            },
                            colors = SliderDefaults.colors(
                                thumbColor = Palette.accent,
                                activeTrackColor = Palette.accent,
                            ),
                        )
                        Text(clock(durationMs), color = Color.White, fontSize = 16.sp)
                    }
                }
            }
        }
    }

    // Audio / subtitle language menu with per-choice language memory.
    if (menu) {
        // An audio choice stores the track's language so later items pick it up. Subtitle choices
        // go through onTrackSelected.
        TracksMenu(
            audio = audioTracks,
            subs = subTracks,
            subsOff = subsOff,
            onAudio = { entry ->
                player.selectTrack(entry)
                store.set(KEY_AUDIO_LANG, entry.option.lang)
                menu = false
            },
            // null turns the subtitles off; the choice is remembered either way.
            onSub = { entry -> onTrackSelected(player, store, subsOffState, menuState, entry) },
            onDismiss = { menu = false },
        )
    }
}

/**
 * Saves position and duration as whole seconds, so 125_900 ms of 3_600_000 becomes 125 of 3600,
 * under the item's progressKey with its seriesId. Returns without saving for live items, for items
 * without a key and while the duration is unknown. It reads the index at call time, so callers
 * must save before changing the index, as zap does.
 */
@OptIn(UnstableApi::class)
fun saveProgress(list: List<PlayItem>, isLive: Boolean, player: ExoPlayer, progress: Progress, currentIndex: MutableIntState) {
    val item = list[currentIndex.intValue]
    val key = item.progressKey ?: return
    if (isLive) return
    if (player.duration == C.TIME_UNSET) return
    progress.save(key, player.currentPosition / 1000, player.duration / 1000, item.seriesId)
}

/**
 * Fields shared by every report here: the host from url, the live or vod source and the screen
 * name. Callers copy it to add a code and a symptom.
 */
private fun reportContext(url: String, isLive: Boolean) = LogContext(
    host = hostOf(url),
    source = if (isLive) "live" else "vod",
    screen = "player"
)

/**
 * Asks nextAfterFailure what to do, given live, whether the alt URL is in use or exists, and how
 * many reconnects have run. USE_ALT flips useAlt, a key of the load effects, so the item reloads
 * from altUrl. RECONNECT bumps the reconnect count and the reload key, which restarts the load,
 * and reports the new count, so the first reconnect reads "tentativa 1". GIVE_UP sets the error
 * text and reports the failure.
 */
private fun handleFailure(
    isLive: Boolean,
    item: PlayItem,
    reporter: ErrorReporter,
    useAlt: MutableState<Boolean>,
    attempts: MutableIntState,
    reloadKey: MutableIntState,
    url: String,
    errorText: MutableState<String?>,
    failureReason: String,
) {
    val action = nextAfterFailure(
        live = isLive,
        usingAlt = useAlt.value,
        hasAlt = item.altUrl != null,
        reconnects = attempts.intValue
    )
    when (action) {
        // No report here. The next failure, now on the alt URL, comes back through this function
        // with usingAlt true.
        FailAction.USE_ALT -> { useAlt.value = true }
        FailAction.RECONNECT -> {
            attempts.intValue += 1
            reloadKey.intValue += 1
            reporter.report(
                "playback_error",
                "Canal caiu, reconectando (tentativa ${attempts.intValue}): ${item.title}",
                reportContext(url, isLive).copy(
                    code = "reconnect",
                    symptom = failureReason
                )
            )
        }
        FailAction.GIVE_UP -> {
            // A non-null errorText makes PlayerScreen show the error card over the player.
            errorText.value = "Não foi possível reproduzir este vídeo."
            reporter.report(
                "playback_error",
                "${if (isLive) "Canal" else "Vídeo"} não abriu: ${item.title}",
                reportContext(url, isLive).copy(symptom = failureReason)
            )
        }
    }
}

/**
 * Reports sound without picture only when the flag changes from null to a URL, then stores
 * stillUrl. A null stillUrl clears the flag so a later no-video episode is reported again. Two
 * no-video signals in a row send one report.
 */
private fun handleNoVideo(
    reporter: ErrorReporter,
    item: PlayItem,
    noVideoUrl: MutableState<String?>,
    url: String,
    isLive: Boolean,
    stillUrl: String?,
) {
    if (stillUrl != null && noVideoUrl.value == null) {
        reporter.report(
            "playback_error",
            "Som sem imagem: ${item.title}",
            reportContext(url, isLive).copy(
                code = "no_video",
                symptom = "no_video"
            )
        )
    }
    noVideoUrl.value = stillUrl
}

/**
 * Ends the countdown and moves to the next item, resetting useAlt and the reconnect count so the
 * new item starts on its main URL. On the last item it only clears the countdown.
 */
fun playNext(
    list: List<PlayItem>,
    pending: MutableState<Int?>,
    currentIndex: MutableIntState,
    useAlt: MutableState<Boolean>,
    attempts: MutableIntState,
) {
    pending.value = null
    if (currentIndex.intValue < list.lastIndex) {
        currentIndex.intValue++
        useAlt.value = false
        attempts.intValue = 0
    }
}

/**
 * Bumping controlsTick restarts the auto-hide timer even when the controls are already showing.
 */
fun show(controlsShown: MutableState<Boolean>, controlsTick: MutableIntState) {
    controlsShown.value = true
    controlsTick.intValue++
}

/**
 * Saves progress of the item being left before the index changes. The index wraps modulo the size:
 * in a 5-item list, index 0 with delta -1 gives (0 - 1 + 5) % 5 = 4, and index 4 with +1 gives 0.
 * Alt URL and reconnect count are reset for the new item.
 */
@OptIn(UnstableApi::class)
fun zap(list: List<PlayItem>, isLive: Boolean, player: ExoPlayer, progress: Progress, currentIndex: MutableIntState, useAlt: MutableState<Boolean>, attempts: MutableIntState, delta: Int) {
    saveProgress(list, isLive, player, progress, currentIndex)
    currentIndex.intValue = (currentIndex.intValue + delta + list.size) % list.size
    useAlt.value = false
    attempts.intValue = 0
}

/**
 * base is seekStep of the accumulated amount before this seek. Seeks in the same direction add to
 * seekAccum, while a reversal restarts it at one step the other way: +30 followed by a back seek
 * becomes -seekStep(30). The target is clamped to 0..duration, with no upper bound when the
 * duration is 0. Bumping seekCount restarts the indicator timer.
 */
@OptIn(UnstableApi::class)
fun seekBy(player: ExoPlayer, seekAccum: MutableIntState, seekCount: MutableIntState, durationMs: MutableLongState, sign: Int) {
    val base = seekStep(abs(seekAccum.intValue))
    seekAccum.intValue = if (seekAccum.intValue == 0 || (seekAccum.intValue > 0) == (sign > 0)) {
        seekAccum.intValue + sign * base
    } else {
        sign * base
    }
    seekCount.intValue++
    player.seekTo((player.currentPosition + sign * base * 1000L).coerceIn(0, if (durationMs.longValue > 0) durationMs.longValue else Long.MAX_VALUE))
}

/**
 * isPlaying is false while buffering, so a press then calls play rather than pause.
 */
fun togglePlay(player: ExoPlayer) {
    if (player.isPlaying) player.pause() else player.play()
}

/**
 * Closes the menu when it is open; otherwise calls setMenuOpen.
 */
private fun onMenuClick(
    setMenuOpen: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    if (menuOpen.value) menuOpen.value = false else setMenuOpen()
}

/**
 * A null entry disables text tracks and stores an empty language, which the language effect reads
 * as off. An entry re-enables text tracks before selecting it and stores its language. The menu
 * closes in both cases.
 */
@OptIn(UnstableApi::class)
private fun onTrackSelected(
    player: ExoPlayer,
    store: Store,
    subsOff: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    entry: TrackEntry?,
) {
    if (entry == null) {
        player.setSubsEnabled(false)
        subsOff.value = true
        store.set(KEY_SUB_LANG, "")
    } else {
        player.setSubsEnabled(true)
        subsOff.value = false
        player.selectTrack(entry)
        store.set(KEY_SUB_LANG, entry.option.lang)
    }
    menuOpen.value = false
}

/**
 * Overrides the type of the entry's group to play track 0 of that group. setOverrideForType
 * replaces any earlier override of the same type, so only one audio or one subtitle choice is
 * active.
 */
@OptIn(UnstableApi::class)
private fun ExoPlayer.selectTrack(e: TrackEntry) {
    trackSelectionParameters =
        trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(e.group.mediaTrackGroup, 0))
            .build()
}

/**
 * Turns the text track type off or on as a whole, whichever subtitle track is overridden.
 */
@OptIn(UnstableApi::class)
private fun ExoPlayer.setSubsEnabled(enabled: Boolean) {
    trackSelectionParameters =
        trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
            .build()
}

/**
 * Fills the parent and centers its content. The spinner, the error card and the seek label all use
 * it.
 */
@Composable
private fun Center(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

/**
 * Now/Next info banner. The EPG is fetched 400ms after the EPG id changes;
 * a failed fetch leaves the list empty.
 */
@Composable
private fun LiveInfo(
    name: String,
    number: Int,
    epgId: String?,
    epg: suspend (String) -> List<EpgEntry>,
    modifier: Modifier
) {
    // Reset to empty whenever epgId changes, so the previous channel's guide never shows for a new
    // one.
    var entries by remember(epgId) {
        mutableStateOf<List<EpgEntry>>(emptyList())
    }
    // A new epgId within the 400ms cancels the pending fetch. A null id leaves the list empty.
    LaunchedEffect(epgId) {
        entries = emptyList()
        val id = epgId ?: return@LaunchedEffect
        delay(400)
        entries = runCatching { epg(id) }.getOrElse { emptyList() }
    }
    // nowNext picks entries against the wall-clock time at each composition.
    val nn = com.dravilor.tv.content.nowNext(entries, System.currentTimeMillis())
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(24.dp)
            .background(Color(0xCC000000), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "$number  $name",
            color = Color.White,
            fontSize = 22.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The now and next lines appear only when nowNext finds matching entries.
        nn.now?.let { e ->
            Text(
                text = "Agora  " +
                    "${com.dravilor.tv.content.hhmm(e.start)}–" +
                    "${com.dravilor.tv.content.hhmm(e.end)}  ${e.title}",
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        nn.next?.let { e ->
            Text(
                text = "A seguir  " +
                    "${com.dravilor.tv.content.hhmm(e.start)}  ${e.title}",
                color = Palette.dim,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Lists audio entries, then "Desligada" followed by the subtitle entries. Clicks go to onAudio or
 * onSub, and the callers close the dialog. subsOff overrides the per-track selected flag, so while
 * it is set no subtitle track is highlighted.
 */
@Composable
private fun TracksMenu(audio: List<TrackEntry>, subs: List<TrackEntry>, subsOff: Boolean, onAudio: (TrackEntry) -> Unit, onSub: (TrackEntry?) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.widthIn(max = 420.dp).background(Palette.bg, RoundedCornerShape(14.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("Áudio", color = Palette.dim, fontSize = 14.sp)
            if (audio.isEmpty()) Text("Sem faixas extras neste vídeo.", color = Palette.dim, fontSize = 16.sp)
            audio.forEach { tr ->
                Focusable(modifier = Modifier.fillMaxWidth(), onClick = { onAudio(tr) }, selected = tr.selected) { TracksMenuAudioItem(tr) }
            }
            Text("Legenda", color = Palette.dim, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            // "Off" is highlighted when subtitles are disabled or no subtitle track is selected
            val offSelected = subsOff || subs.none { it.selected }
            Focusable(modifier = Modifier.fillMaxWidth(), onClick = { onSub(null) }, selected = offSelected) { Text("Desligada", fontSize = 16.sp, modifier = Modifier.padding(horizontal = 10.dp)) }
            subs.forEach { tr ->
                Focusable(modifier = Modifier.fillMaxWidth(), onClick = { onSub(tr) }, selected = tr.selected && !subsOff) { TracksMenuSubItem(tr) }
            }
        }
    }
}

/**
 * Writes v into the holder, and nothing more. The other set... helpers below do the same for their
 * own state types.
 */
private fun setIntStateA(state: androidx.compose.runtime.MutableIntState, v: Int) {
    state.intValue = v
}

fun setIntStateB(state: androidx.compose.runtime.MutableIntState, v: Int) {
    state.intValue = v
}

fun setIntStateC(state: androidx.compose.runtime.MutableIntState, v: Int) {
    state.intValue = v
}

fun setStringStateA(state: androidx.compose.runtime.MutableState<String>, v: String) {
    state.value = v
}

private fun setStringStateB(state: androidx.compose.runtime.MutableState<String>, v: String) {
    state.value = v
}

private fun setIntStateD(state: androidx.compose.runtime.MutableIntState, v: Int) {
    state.intValue = v
}

private fun setLongStateA(state: androidx.compose.runtime.MutableLongState, v: Long) {
    state.longValue = v
}

private fun setLongStateB(state: androidx.compose.runtime.MutableLongState, v: Long) {
    state.longValue = v
}

private fun setFloatState(state: androidx.compose.runtime.MutableState<Float>, v: Float) {
    state.value = v
}

fun setTrackListStateA(state: androidx.compose.runtime.MutableState<List<TrackEntry>>, v: List<TrackEntry>) {
    state.value = v
}

fun setTrackListStateB(state: androidx.compose.runtime.MutableState<List<TrackEntry>>, v: List<TrackEntry>) {
    state.value = v
}

private fun setIntStateE(state: androidx.compose.runtime.MutableIntState, v: Int) {
    state.intValue = v
}

private fun setIntStateF(state: androidx.compose.runtime.MutableIntState, v: Int) {
    state.intValue = v
}

fun setBoxedIntState(state: androidx.compose.runtime.MutableState<Int?>, v: Int?) {
    state.value = v
}

/**
 * Returns the function the state currently holds.
 */
fun getFunctionStateA(state: State<kotlin.reflect.KFunction<Unit>>): kotlin.reflect.KFunction<Unit> {
    return state.value
}

fun getFunctionStateB(state: State<kotlin.reflect.KFunction<Unit>>): kotlin.reflect.KFunction<Unit> {
    return state.value
}

private fun setEpgEntries(state: androidx.compose.runtime.MutableState<List<EpgEntry>>, v: List<EpgEntry>) {
    state.value = v
}

/**
 * Audio and subtitle rows render the option label with the same size and padding.
 */
@Composable
private fun TracksMenuAudioItem(tr: TrackEntry) = Text(tr.option.label, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 10.dp))

@Composable
private fun TracksMenuSubItem(tr: TrackEntry) = Text(tr.option.label, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 10.dp))
