package com.dravilor.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.dravilor.tv.R
import com.dravilor.tv.Store
import com.dravilor.tv.content.PlayItem
import com.dravilor.tv.content.Progress
import com.dravilor.tv.player.ErrorReporter
import com.dravilor.tv.player.FailAction
import com.dravilor.tv.player.hostOf
import com.dravilor.tv.player.nextAfterFailure
import com.dravilor.tv.player.seekStep
import com.dravilor.tv.portal.LogContext
import kotlin.math.abs

@Composable
fun PlayerScreen(
    store: Store,
    hubViewModel: HubViewModel,
    initialItems: List<PlayItem>,
    startIndex: Int,
    isLive: Boolean,
    reporter: ErrorReporter,
    progress: Progress,
    epg: Epg?,
    initialBrowseId: String?,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onDetail: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val items = initialItems
    // The index is clamped into the list. With 5 items, a startIndex of 7 becomes 4. An empty list
    // gives the range 0..0.
    val currentIndexState = remember { mutableIntStateOf(startIndex.coerceIn(0, items.lastIndex.coerceAtLeast(0))) }
    var currentIndex by currentIndexState
    val usedAltState = remember { mutableStateOf(false) }
    var usedAlt by usedAltState
    var reconnects by remember { mutableIntStateOf(0) }       // reconexões automáticas
    val attemptsState = remember { mutableIntStateOf(0) }    // tentativas seguidas p/ o canal atual
    var attempts by attemptsState
    var errorText by remember { mutableStateOf("") }
    var endedOverlay by remember { mutableStateOf(false) }
    var noVideoUrl by remember { mutableStateOf<String?>(null) } // url com som mas travada
    var infoShown by remember { mutableStateOf(false) }       // overlay com o nome do canal
    var muted by remember { mutableStateOf(false) }           // mudo (M/mute do controle)
    val controlsShownState = remember { mutableStateOf(false) } // transporte VOD (∟)
    var controlsShown by controlsShownState
    var helpShown by remember { mutableStateOf(false) }       // legenda de atalhos (i)
    // sinaliza "tecla de mídia local" para ligar os controles sem enviar Play/Pause ao
    // player — ele é dono dessas teclas e dispara play_pause, o que congelaria o vídeo
    val mediaKeyPulse = remember { mutableIntStateOf(0) }
    // This is reassigned on every recomposition, so the handler always bumps this screen's current
    // pulse state.
    onMediaKey = { mediaKeyPulse.intValue++ }
    val controlsTickState = remember { mutableIntStateOf(0) } // atividade/teleporte para auto-esconder
    var controlsTick by controlsTickState
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(C.TIME_UNSET) }
    var seekFraction by remember { mutableStateOf<Float?>(null) } // alvo ao arrastar na barra (touch)
    val menuOpenState = remember { mutableStateOf(false) }   // zap list / track overlay
    var menuOpen by menuOpenState
    var audioTracks by remember { mutableStateOf<List<TrackEntry>>(emptyList()) }
    var subtitleTracks by remember { mutableStateOf<List<TrackEntry>>(emptyList()) }
    // Subtitles start switched off only when the saved preference is the empty string, which is
    // what choosing "off" writes.
    val subsOffState = remember { mutableStateOf(store.getString("dravilor.lang.sub") == "") }
    var subsOff by subsOffState
    var seekAccum by remember { mutableIntStateOf(0) }       // segs totais do movimento (para um cada vez)
    var seekCount by remember { mutableIntStateOf(0) }       // reinicia o auto-prune do overlay a cada tap
    var pendingIndex by remember { mutableStateOf<Int?>(null) } // alvo do teleporte enquanto carrega
    val focus = remember { FocusRequester() }

    // Back opens the detail of the item playing now, which may differ from the one first opened.
    BackHandler { onDetail(items[currentIndex].itemId) }

    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(buildPlayerDataSource()))
            // prioriza tracks de áudio/legenda que casam com o idioma preferido: a faixa já
            // entra no idioma certo e o som some só quando a seleção padrão cai no "off"
            .setTrackSelector(
                DefaultTrackSelector(context).apply {
                    // Audio and subtitle tracks in Portuguese are chosen first when the stream
                    // offers them.
                    setParameters(
                        buildUponParameters()
                            .setPreferredAudioLanguage("pt")
                            .setPreferredTextLanguage("pt")
                    )
                }
            )
            .build()
    }

    // navega para outro canal (CH+/CH−): teleporte instantâneo, como zapear com o controle
    fun changeChannel(delta: Int) {
        // Channel changes apply to live lists only; for VOD this does nothing.
        if (!isLive) return
        zap(items, isLive, player, progress, currentIndexState, usedAltState, attemptsState, delta)
        show(controlsShownState, controlsTickState)
        // show() already bumps the tick, so each channel change raises it by two.
        controlsTick++
    }

    when {
        // The ended overlay wins over the error overlay. Either one removes the player view from
        // the screen.
        endedOverlay -> Overlay(stringResource(R.string.fim_do_video), stringResource(R.string.voltando_ao_detalhe))
        errorText.isNotEmpty() -> Overlay(stringResource(R.string.erro_de_reproducao), errorText)
        else -> Box(modifier.fillMaxSize().focusRequester(focus).focusable()) {
            AndroidView(
                factory = {
                    PlayerView(context).apply {
                        // The built-in controller is off; Transport below draws the controls
                        // instead.
                        useController = false
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            if (noVideoUrl != null) {
                OfferOverlay(
                    title = stringResource(R.string.sem_imagem),
                    line1 = stringResource(R.string.sem_imagem_line1),
                    line2 = stringResource(R.string.sem_imagem_line2),
                    primaryLabel = stringResource(R.string.outro_canal),
                    onPrimary = { noVideoUrl = null; changeChannel(+1) },
                    secondaryLabel = stringResource(R.string.ok_ignorar),
                    onSecondary = { noVideoUrl = null }
                )
            }
            val txt = currentProgramText(items, currentIndex, isLive, epg)
            if (txt != null) LiveInfoBanner(txt, modifier = Modifier.align(Alignment.BottomStart))
            // The guard keeps items[currentIndex] from being read on an empty list.
            if (infoShown && items.isNotEmpty()) {
                val n = items.size
                ChannelInfoBanner(
                    position = "${currentIndex + 1} / $n",
                    item = items[currentIndex],
                    txt = txt,
                    epg = epg,
                    modifier = Modifier.align(Alignment.BottomStart)
                )
            }
            // feedback de comando físico: frase curta no canto superior esquerdo (só com
            // a barra oculta, para não brigar com a legenda dos ícones do painel)
            if (!controlsShown) CommandHint()
            // dica de navegação por zapeamento: aparece a cada tecla ±1, some sozinha
            if (isLive && controlsTick > 0) {
                // Keying by the tick throws away the previous hint's state, so every press shows a
                // fresh hint.
                key(controlsTick) { ZapHint() }
            }
            if (menuOpen) {
                // Portal pleno ou fallback controles-only (canal caiu / VOD) — mesmas ações
                if (isLive) {
                    PlayerMenu(
                        hub = hubViewModel,
                        items = items,
                        currentIndex = currentIndex,
                        epg = epg,
                        initialBrowseId = if (items[currentIndex].categoryId == initialBrowseId) initialBrowseId else null,
                        nowText = { currentProgramText(it, 0, isLive, epg) },
                        card = { s -> if (s %3 == 0) CardStyle.POSTER else CardStyle.THUMB },
                        onPick = { picked -> currentIndex = picked; usedAlt = false; reconnects = 0; attempts = 0; errorText = ""; endedOverlay = false; menuOpen = false },
                        onChangeCategory = { player.pause() },
                        onSelectChannel = { picked -> currentIndex = picked; usedAlt = false; reconnects = 0; attempts = 0; errorText = ""; endedOverlay = false; menuOpen = false },
                        onSwapMode = null,
                        onClose = { menuOpen = false },
                        onRequestFocus = null,
                        onFullBrowse = null
                    )
                } else {
                    PlayerFallbackMenu(
                        isLive = isLive,
                        audio = audioTracks,
                        subs = subtitleTracks,
                        subsOff = subsOff,
                        onSelect = { entry -> onTrackSelected(player, store, subsOffState, menuOpenState, entry) },
                        onClose = { menuOpen = false }
                    )
                }
            }
            AnimatedVisibility(controlsShown, modifier = Modifier.align(Alignment.BottomCenter)) {
                Transport(
                    isLive = isLive,
                    playing = player.playWhenReady,
                    muted = muted,
                    posMs = positionMs,
                    durMs = durationMs,
                    seekFraction = seekFraction,
                    onSeekDrag = { seekFraction = it },
                    onSeekRelease = {
                        seekFraction?.let { player.seekTo((it * durationMs).toLong()) }
                        seekFraction = null
                    },
                    onToggleMute = { player.volume = if (muted) 1f else 0f; muted = !muted },
                    onPlay = { player.play(); controlsShown = false },
                    onClose = { controlsShown = false },
                    onTeleport = { ms -> player.seekTo((player.currentPosition + ms).coerceAtLeast(0)); controlsTick++ }
                )
            }
            if (helpShown) HelpOverlay()
        }
    }
}

@OptIn(UnstableApi::class)
fun saveProgress(list: List<PlayItem>, isLive: Boolean, player: ExoPlayer, progress: Progress, currentIndex: MutableIntState) {
    // The item is looked up before the live check, so currentIndex must be a valid index even for
    // live lists.
    val item = list[currentIndex.intValue]
    val key = item.progressKey ?: return
    if (isLive) return
    // Streams without a known duration store nothing, because there is no total to measure
    // against.
    if (player.duration == C.TIME_UNSET) return
    // Progress is stored in whole seconds. For example, 125_900 ms becomes 125.
    progress.save(key, player.currentPosition / 1000, player.duration / 1000, item.seriesId)
}

private fun reportContext(url: String, isLive: Boolean) = LogContext(
    host = url.hostOf(),
    transport = "xtream",
    contentType = if (isLive) "live" else "vod"
)

private fun handleFailure(
    isLive: Boolean,
    item: PlayItem,
    reporter: ErrorReporter,
    useAlt: MutableState<Boolean>,
    attempts: MutableIntState,
    reconnects: MutableIntState,
    url: String,
    errorText: MutableState<String>,
    threadName: String,
) {
    val action = nextAfterFailure(
        isLive = isLive,
        usedAlt = useAlt.value,
        hasAlt = item.altUrl != null,
        attempts = attempts.intValue
    )
    // USE_ALT only switches to the alternate url and does not count as an attempt. RECONNECT
    // raises the count first, so the report shows the 1-based attempt number.
    when (action) {
        FailAction.USE_ALT -> { useAlt.value = true }
        FailAction.RECONNECT -> {
            attempts.intValue += 1
            reconnects.intValue += 1
            reporter.report(
                "playback_error",
                "Canal caiu, reconectando (tentativa ${attempts.intValue}): ${item.title}",
                reportContext(url, isLive).copy(
                    errorCode = "reconnect",
                    thread = threadName
                )
            )
        }
        FailAction.GIVE_UP -> {
            // A non-empty errorText makes PlayerScreen replace the whole player with the error
            // overlay.
            errorText.value = "Não foi possível reproduzir este vídeo."
            reporter.report(
                "playback_error",
                "${if (isLive) "Canal" else "Vídeo"} não abriu: ${item.title}",
                reportContext(url, isLive).copy(thread = threadName)
            )
        }
    }
}

private fun handleNoVideo(
    reporter: ErrorReporter,
    item: PlayItem,
    noVideoUrl: MutableState<String?>,
    url: String,
    isLive: Boolean,
    stillUrl: String?,
) {
    // Reports only when a stall first appears (the stored url is still null). The same stall is
    // not reported again on later callbacks.
    if (stillUrl != null && noVideoUrl.value == null) {
        reporter.report(
            "playback_error",
            "Som sem imagem: ${item.title}",
            reportContext(url, isLive).copy(
                errorCode = "no_video",
                thread = "no_video"
            )
        )
    }
    // This always overwrites the stored url, so passing null clears the no-picture offer.
    noVideoUrl.value = stillUrl
}

@OptIn(UnstableApi::class)
private fun DisposableEffectScope.registerListener(
    player: ExoPlayer,
    isLive: Boolean,
    list: List<PlayItem>,
    progress: Progress,
    onEnded: () -> Unit,
    endedOverlay: MutableState<Boolean>,
    attempts: MutableIntState,
    useAlt: MutableState<Boolean>,
    errorText: MutableState<String>,
    currentIndex: MutableIntState,
    audioTracks: MutableState<List<TrackEntry>>,
    subtitleTracks: MutableState<List<TrackEntry>>,
    offlineMode: State<Boolean>,
    dataSaver: State<Boolean>,
    noVideoUrl: MutableState<String?>,
    pendingIndex: MutableState<Int?>,
): DisposableEffectResult {
    val listener = PlayerListener(
        isLive, list, progress, onEnded,
        endedOverlay, attempts, useAlt, errorText, currentIndex,
        audioTracks, subtitleTracks, offlineMode, dataSaver,
        noVideoUrl, pendingIndex
    )
    player.addListener(listener)
    // The listener is removed before saving, so no callback can change the index or flags during
    // the final save.
    return onDispose {
        player.removeListener(listener)
        saveProgress(list, isLive, player, progress, currentIndex)
    }
}

fun playNext(
    list: List<PlayItem>,
    pending: MutableState<Int?>,
    currentIndex: MutableIntState,
    useAlt: MutableState<Boolean>,
    attempts: MutableIntState,
) {
    // The pending target is cleared even when the index does not move.
    pending.value = null
    // At the last item playback stays where it is; unlike zap, this does not wrap to the first
    // item.
    if (currentIndex.intValue < list.lastIndex) {
        currentIndex.intValue++
        useAlt.value = false
        attempts.intValue = 0
    }
}

fun show(controlsShown: MutableState<Boolean>, controlsTick: MutableIntState) {
    controlsShown.value = true
    controlsTick.intValue++
}

@OptIn(UnstableApi::class)
fun zap(list: List<PlayItem>, isLive: Boolean, player: ExoPlayer, progress: Progress, currentIndex: MutableIntState, useAlt: MutableState<Boolean>, attempts: MutableIntState, delta: Int) {
    // Must run before the index changes, because saveProgress reads the item at currentIndex and
    // would otherwise store the position under the next channel.
    saveProgress(list, isLive, player, progress, currentIndex)
    // Wraps around in both directions. With 10 items, index 0 and delta -1 give (0 - 1 + 10) % 10
    // = 9. Adding size keeps the sum non-negative for any delta down to -size.
    currentIndex.intValue = (currentIndex.intValue + delta + list.size) % list.size
    useAlt.value = false
    attempts.intValue = 0
}

@OptIn(UnstableApi::class)
fun seekBy(player: ExoPlayer, seekAccum: MutableIntState, seekCount: MutableIntState, durationMs: MutableLongState, sign: Int) {
    // The step size depends on the total built up so far, so repeated presses in one direction can
    // grow the step.
    val base = seekStep(abs(seekAccum.intValue))
    // The step keeps adding up while presses go the same way, or start from zero. A press in the
    // opposite direction restarts the total at one step that way. For example, a total of +30
    // followed by one backward press becomes -base.
    seekAccum.intValue = if (seekAccum.intValue == 0 || (seekAccum.intValue > 0) == (sign > 0)) {
        seekAccum.intValue + sign * base
    } else {
        sign * base
    }
    seekCount.intValue++
    player.seekTo((player.currentPosition + sign * base * 1000L).coerceIn(0, if (durationMs.longValue > 0) durationMs.longValue else Long.MAX_VALUE))
}

fun togglePlay(player: ExoPlayer) {
    if (player.isPlaying) player.pause() else player.play()
}

private fun onMenuClick(
    setMenuOpen: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // The same click opens the menu or closes it if it is already open.
    if (menuOpen.value) menuOpen.value = false else setMenuOpen()
}

@OptIn(UnstableApi::class)
private fun onTrackSelected(
    player: ExoPlayer,
    store: Store,
    subsOff: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    entry: TrackEntry?,
) {
    // A null entry means "subtitles off". The empty string is saved so the next session starts
    // with subtitles off too.
    if (entry == null) {
        setSubsEnabled(player, false)
        subsOff.value = true
        store.set("dravilor.lang.sub", "")
    } else {
        setSubsEnabled(player, true)
        subsOff.value = false
        selectTrack(player, entry)
        store.set("dravilor.lang.sub", entry.option.lang)
    }
    menuOpen.value = false
}

@OptIn(UnstableApi::class)
private fun selectTrack(player: ExoPlayer, e: TrackEntry) {
    // The override picks track 0 of the chosen group and replaces any earlier override for that
    // track type.
    player.trackSelectionParameters =
        player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(e.group.mediaTrackGroup, 0))
            .build()
}

@OptIn(UnstableApi::class)
private fun setSubsEnabled(player: ExoPlayer, enabled: Boolean) {
    // Disabling the text track type hides all subtitles without removing the chosen override.
    player.trackSelectionParameters =
        player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
            .build()
}

@Composable
private fun Center(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
