package com.dravilor.tv.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import com.dravilor.tv.DeviceDiagnostics
import com.dravilor.tv.Store
import com.dravilor.tv.Strings
import com.dravilor.tv.content.EpgEntry
import com.dravilor.tv.content.PlayRequest
import com.dravilor.tv.content.Progress
import com.dravilor.tv.player.BufferLevel
import com.dravilor.tv.player.ErrorReporter
import com.dravilor.tv.player.clock
import com.dravilor.tv.player.pickByLang
import com.dravilor.tv.player.playErrorHint
import kotlinx.coroutines.delay

private const val KEY_AUDIO_LANG = "dravilor.lang.audio"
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
    val context = androidx.compose.ui.platform.LocalContext.current
    val live = request.live
    val items = request.items
    // Requires a non-empty list, since coerceIn(0, -1) throws. An out-of-range start index is
    // clamped, so 7 with 3 items becomes 2.
    var index by remember { mutableIntStateOf(request.index.coerceIn(0, items.lastIndex)) }
    var useAlt by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    var retries by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var buffering by remember { mutableStateOf(true) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Computed once per screen from the device's HEVC support and shown under the error message.
    val hevcHint = remember { playErrorHint(DeviceDiagnostics.hasHevc) }
    var startedOk by remember { mutableStateOf(false) }

    var playing by remember { mutableStateOf(true) }
    var controls by remember { mutableStateOf(false) }
    var infoVisible by remember { mutableStateOf(live) }
    var interaction by remember { mutableIntStateOf(0) }

    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var scrub by remember { mutableStateOf<Float?>(null) }
    var menu by remember { mutableStateOf(false) }

    // Track lists, the seek indicator and the next-item countdown.
    var audioTracks by remember { mutableStateOf<List<TrackEntry>>(emptyList()) }
    var subTracks by remember { mutableStateOf<List<TrackEntry>>(emptyList()) }
    var subsOff by remember { mutableStateOf(false) }
    var seekAmount by remember { mutableIntStateOf(0) }
    var seekStamp by remember { mutableIntStateOf(0) }
    var upNext by remember { mutableStateOf<Int?>(null) }

    val item = items[index]
    // The alternative URL is used only when useAlt is set and the item has one. Otherwise the
    // primary URL is used.
    val url = (if (useAlt) item.altUrl else null) ?: item.url

    // Buffer sizes come from the stored setting, read once per player.
    val level = remember { BufferLevel.load(store) }
    // One player per screen. The buffer durations and timeouts are fixed when it is built and are
    // not re-read if the setting changes.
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

    // Stores the position of the current item, or marks it watched near the end.
    fun saveProgress() {
        val key = items[index].progressKey ?: return
        val pos = player.currentPosition
        val dur = player.duration
        // Live items and unknown or zero durations are never stored. C.TIME_UNSET is negative, so
        // it is caught by the dur <= 0 check.
        if (live || dur <= 0) return
        if (isWatched(pos, dur)) progress.markWatched(key) else progress.save(key, pos, dur)
    }

    // Seeks 10s in the given direction and flashes the accumulated amount.
    fun seekBy(direction: Int) {
        // Steps are 10s and clamped to 0. They are also clamped to the polled duration once it is
        // known. Rewinding at 4s lands on 0.
        val target = (player.currentPosition + direction * 10_000L).coerceAtLeast(0L)
        player.seekTo(if (durationMs > 0) target.coerceAtMost(durationMs) else target)
        // The amount accumulates until the indicator clears, so three quick forward seeks show
        // "+30s".
        seekAmount += direction * 10
        seekStamp++
    }

    fun showControls() {
        controls = true
        interaction++
    }

    fun togglePlay() {
        if (player.isPlaying) player.pause() else player.play()
    }

    fun playNext() {
        upNext = null
        // On the last item this only clears the countdown. The index stays put and nothing
        // reloads.
        if (index < items.lastIndex) {
            index++
            useAlt = false
            retries = 0
        }
    }

    // Steps through the list, wrapping at both ends.
    fun zap(direction: Int) {
        if (items.size < 2) return
        // Must run before index changes, because saveProgress reads items[index].
        saveProgress()
        // mod, unlike %, never goes negative for a positive size. Going back from index 0 with 5
        // items gives 4.
        index = (index + direction).mod(items.size)
        useAlt = false
        retries = 0
    }

    // On failure, switch to the alternative URL once before an error shows.
    val onFail by rememberUpdatedState { reason: String ->
        if (live || item.altUrl == null || useAlt) {
            // An error is terminal for live items, for items without an altUrl, and once the
            // alternative is already in use. Otherwise the first failure only flips useAlt, which
            // restarts both loading effects on the other URL.
            error = Strings.playerError(reason)
            reporter.submit(
                "erro player: $reason ${if (live) "live" else item.mediaType} ${PlayErrorScrubber.scrub(url)}",
            )
        } else {
            retries = 0
            useAlt = true
        }
    }
    // Audio plays but no video frame arrives: show a notice and report it.
    val onNoVideo by rememberUpdatedState { reason: String ->
        notice = Strings.playerNoVideo
        reporter.submit("sem vídeo (1s com áudio, 0 frames): ${item.title} $reason ${PlayErrorScrubber.scrub(url)}")
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only STATE_BUFFERING shows the spinner. READY, ENDED and IDLE all hide it.
                buffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    startedOk = true
                    retries = 0
                }
                if (state == Player.STATE_ENDED) {
                    // A finished non-live item with a successor starts the 5-step countdown. The
                    // last item, or any live stream, exits instead.
                    if (!live && index < items.lastIndex) upNext = 5 else onExit()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }

            override fun onPlayerError(e: PlaybackException) {
                // An error can arrive while buffering, so the spinner is cleared here. A switch to
                // the alternative URL sets it again on reload.
                buffering = false
                onFail(e.errorCodeName)
            }
        }
        player.addListener(listener)
        onDispose {
            // The position is saved before release, while the player can still report it.
            saveProgress()
            player.removeListener(listener)
            player.release()
        }
    }

    val requester = remember { FocusRequester() }

    // Hide the system bars while playing; they come back on swipe and on dispose.
    val view = androidx.compose.ui.platform.LocalView.current
    // Runs once for the screen. If the context is not an Activity, no window is found and the bars
    // are left alone.
    DisposableEffect(Unit) {
        val window = (context as? android.app.Activity)?.window
        val bars = window?.let {
            androidx.core.view.WindowCompat.getInsetsController(it, view)
        }
        bars?.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        bars?.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat
            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose {
            bars?.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        }
    }

    // Any change of index, useAlt or attempt cancels the previous run and reloads. This also
    // cancels a pending info-card delay, so the card's 4s restart with each start.
    LaunchedEffect(index, useAlt, attempt) {
        error = null
        buffering = true
        startedOk = false
        upNext = null
        player.stop()
        player.clearMediaItems()
        val start = if (live) null else item.progressKey?.let(progress::resumeAt)
        // setMediaItem takes milliseconds and the resume value is multiplied by 1000, so 90
        // becomes 90_000 ms. With no key or no stored value, playback starts at 0.
        player.setMediaItem(MediaItem.fromUri(url), (start ?: 0L) * 1000)
        // Live channels are added to recents on every start, including retries and URL switches.
        if (live) item.recentId?.let(progress::addRecent)
        player.prepare()
        player.playWhenReady = true
        // Live: show the channel info card for 4s after each start.
        infoVisible = live
        if (live) {
            kotlinx.coroutines.delay(4000)
            infoVisible = false
        }
    }
    // Start watchdog: fail once the grace runs out without a started playback,
    // even if nothing threw.
    LaunchedEffect(index, useAlt, attempt) {
        // Keyed like the loading effect, so every new item, URL switch or retry gets the full
        // grace: 10s for live, 30s otherwise.
        delay(if (live) 10_000 else 30_000)
        // The error check keeps a real player error from being reported a second time. On a
        // non-live item with an untried altUrl, a timeout switches to the alternative instead of
        // showing an error.
        if (!startedOk && error == null) onFail("START_TIMEOUT")
    }

    // Apply the remembered audio/subtitle language.
    LaunchedEffect(audioTracks.size, subTracks.size, index) {
        val wantedAudio = store.get(KEY_AUDIO_LANG)
        if (wantedAudio != null) {
            pickByLang(audioTracks.map(TrackEntry::option), wantedAudio)?.let { opt ->
                audioTracks.firstOrNull { it.option.id == opt.id }
                    ?.takeIf { !it.selected }
                    ?.let { player.selectTrack(it) }
            }
        }
        val wantedSub = store.get(KEY_SUB_LANG)
        if (wantedSub != null) {
            if (wantedSub.isEmpty()) {
                player.setSubsEnabled(false)
                subsOff = true
            } else {
                pickByLang(subTracks.map(TrackEntry::option), wantedSub)?.let { opt ->
                    subTracks.firstOrNull { it.option.id == opt.id }
                        ?.takeIf { !it.selected }
                        ?.let {
                            // Subtitles are re-enabled before the stored language's track is
                            // selected, so the choice is not left hidden.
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
        var tick = 0
        while (true) {
            tick++
            if (tick % 20 == 0 && player.isPlaying) saveProgress()
            positionMs = player.currentPosition
            val d = player.duration
            // An unknown duration is shown as 0, which the timeline treats as no known length.
            durationMs = if (d == C.TIME_UNSET) 0L else d
            delay(500)
        }
    }

    // OSD auto-hide (≥5s idle, refreshed by interaction).
    LaunchedEffect(controls, interaction, playing, menu) {
        // The OSD stays up while paused or while the menu is open. Any interaction bump restarts
        // the 5s timer.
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
        // Skips the initial run at 0. Each seek bumps the stamp and cancels the pending delay, so
        // the indicator clears 1.5s after the last seek.
        if (seekStamp > 0) {
            delay(1500)
            seekAmount = 0
        }
    }

    // Next-item countdown: ticks once a second and plays the next item at the end.
    LaunchedEffect(upNext) {
        val current = upNext ?: return@LaunchedEffect
        delay(1000)
        // Each step waits one second and rewrites upNext, which restarts this effect. Starting at
        // 5 gives 5, 4, 3, 2, 1 and then the next item, about 5s in all.
        if (current <= 1) playNext() else upNext = current - 1
    }

    // Back closes the track menu first and exits only when no menu is open.
    BackHandler { if (menu) menu = false else onExit() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(requester)
            .focusable()
            .pointerInput(live) {
                // A double tap on the left half rewinds 10s and on the right half skips 10s. It is
                // ignored on live.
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
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || menu || error != null || upNext != null) {
                    // Only KeyDown is handled, so a press is not acted on twice. With the menu,
                    // the error card or the countdown up, keys pass on to those elements.
                    return@onPreviewKeyEvent false
                }
                when (event.key) {
                    Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                        togglePlay()
                        interaction++
                        true
                    }
                    Key.MediaFastForward -> {
                        if (!live) seekBy(1)
                        true
                    }
                    Key.MediaRewind -> {
                        if (!live) seekBy(-1)
                        true
                    }
                    Key.ChannelUp, Key.MediaNext -> {
                        zap(1)
                        true
                    }
                    Key.ChannelDown, Key.MediaPrevious -> {
                        zap(-1)
                        true
                    }
                    // With the OSD hidden, the D-pad seeks on non-live items and zaps on live
                    // ones. With the OSD shown, it returns false so focus can move between the
                    // buttons.
                    Key.DirectionLeft -> if (!controls && !live) {
                        seekBy(-1)
                        true
                    } else false
                    Key.DirectionRight -> if (!controls && !live) {
                        seekBy(1)
                        true
                    } else false
                    Key.DirectionUp -> if (!controls && live) {
                        zap(1)
                        true
                    } else false
                    Key.DirectionDown -> if (!controls && live) {
                        zap(-1)
                        true
                    } else false
                    Key.DirectionCenter, Key.Enter -> if (!controls) {
                        showControls()
                        true
                    } else false
                    else -> false
                }
            },
    ) {
        // Native PlayerView with the system controller off (our OSD replaces it).
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    useController = false
                    this.player = player
                    // Not focusable, so key events keep reaching the root Box and are not taken by
                    // the native view.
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
                    Row2 {
                        AppButton(Strings.tryAgain, primary = true) {
                            // Retries the same URL, because useAlt stays as it is, by bumping the
                            // key of both loading effects.
                            attempt++
                            retries = 0
                        }
                        AppButton(Strings.cancel, onClick = onExit)
                    }
                }
            }
        }

        // Seek indicator.
        if (seekAmount != 0) {
            Center {
                Text(
                    "${if (seekAmount > 0) "+" else ""}${seekAmount}s",
                    color = Color.White,
                    fontSize = 28.sp,
                )
            }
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
                Text(Strings.upNextIn(count), color = Color.White, fontSize = 20.sp)
                // The next title appears only when there is a following item.
                items.getOrNull(index + 1)?.let { next ->
                    Text(
                        next.title,
                        color = Palette.Dim,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row2 {
                    AppButton("Assistir agora", ::playNext, true, true)
                    AppButton("Cancelar", onClick = onExit)
                }
            }
        }

        // Live channel info card: shown after each start and while the controls are up.
        if (live && (infoVisible || controls)) {
            // The shown number is the 1-based position in the list, not a channel number from the
            // data.
            LiveInfo(
                title = item.title,
                number = index + 1,
                channelId = item.epgId,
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
                    Row2 {
                        AppButton("⏮", enabled = items.size > 1, onClick = { zap(-1) })
                        if (!live) AppButton("◀◀", onClick = {
                            seekBy(-1)
                            interaction++
                        })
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
                        // While dragging, scrub overrides the polled position so the thumb does
                        // not jump back. On release it seeks to fraction × duration, so 0.25 of
                        // 3_600_000 ms seeks to 900_000.
                        val progressFraction = scrub
                            ?: if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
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
                                thumbColor = Palette.Accent,
                                activeTrackColor = Palette.Accent,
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
        // Choosing a track also stores its language, which the language effect then applies on
        // later items.
        TracksMenu(
            audio = audioTracks,
            subs = subTracks,
            subsOff = subsOff,
            onAudio = { entry ->
                player.selectTrack(entry)
                store.set(KEY_AUDIO_LANG, entry.option.lang)
                menu = false
            },
            onSub = { entry ->
                player.setSubsEnabled(true)
                store.set(KEY_SUB_LANG, entry.option.lang)
                subsOff = false
                player.selectTrack(entry)
                menu = false
            },
            onClose = { menu = false },
        )
    }
}

/**
 * Track picker. Audio lines call onAudio and subtitle lines call onSub. Both lists come from the
 * caller.
 */
@Composable
private fun TracksMenu(
    audio: List<TrackEntry>,
    subs: List<TrackEntry>,
    subsOff: Boolean,
    onAudio: (TrackEntry) -> Unit,
    onSub: (TrackEntry) -> Unit,
    onClose: () -> Unit,
) {
    // Counts presses of the "more" button. Subtitle lines with an index below it get primary
    // styling.
    val segments = remember { mutableIntStateOf(0) }
    Center {
        Column(
            Modifier
                .fillMaxWidth(0.5f)
                .background(Color(0xF0101010), RoundedCornerShape(12.dp))
                .padding(24.dp)
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(Strings.audioAndSubs, color = Color.White, fontSize = 22.sp)
            if (audio.isEmpty() && subs.isEmpty()) {
                Text(Strings.noAlternativeTracks, color = Color(0xFBB249), fontSize = 16.sp)
            } else if (audio.isNotEmpty()) {
                Text(Strings.language, color = Color(0xFBB249), fontSize = 16.sp)
                audio.forEach { entry ->
                    TrackLine(entry.option.label, entry.option.advisory, entry.selected, primary = true) { onAudio(entry) }
                }
            }
            // Subtitle section: always shown, so disabled subtitles can be turned back on here.
            Text(Strings.subtitles, color = Color(0xFBB249), fontSize = 16.sp)
            if (subs.isNotEmpty()) {
                subs.forEachIndexed { i, entry ->
                    TrackLine(
                        entry.option.label,
                        entry.oversize,
                        !subsOff && entry.selected,
                        primary = i < segments.intValue,
                    ) { onSub(entry) }
                }
                // The button appears only with more than 5 subtitle tracks, and at most twice,
                // since the counter stops at 2.
                if (subs.size > 5 && segments.intValue < 2) {
                    AppButton(Strings.moreTracks, onClick = { segments.intValue++ })
                }
            } else {
                Text(Strings.none, color = Color(0xFF8A8A8A), fontSize = 14.sp)
            }
            Row {
                // Offered only while subtitles are off. It turns them back on using the first
                // entry of subs, then closes.
                if (subsOff) {
                    AppButton(Strings.useLastSubtitle, onClick = {
                        subs.firstOrNull()?.let(onSub)
                        onClose()
                    })
                }
                AppButton(Strings.close, primary = true, onClick = onClose)
            }
        }
    }
}
