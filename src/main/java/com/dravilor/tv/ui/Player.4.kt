package com.dravilor.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dravilor.tv.content.EpgEntry

// This file holds a part of the Player top-level functions: the track selection
// dialog and a set of small state setter and getter helpers used by the player screen.

@Composable
private fun TracksMenu(audio: List<TrackEntry>, subs: List<TrackEntry>, subsOff: Boolean, onAudio: (TrackEntry) -> Unit, onSub: (TrackEntry?) -> Unit, onDismiss: () -> Unit) {
    // Picking a track never calls onDismiss, so the dialog stays open after a choice unless the
    // caller closes it; back and outside taps go through onDismissRequest.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.widthIn(max = 420.dp).background(Palette.bg, RoundedCornerShape(14.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("Áudio", color = Palette.dim, fontSize = 14.sp)
            // With no audio tracks only this note is shown, and the subtitle section still renders
            // below it.
            if (audio.isEmpty()) Text("Sem faixas extras neste vídeo.", color = Palette.dim, fontSize = 16.sp)
            audio.forEach { tr ->
                Focusable(modifier = Modifier.fillMaxWidth(), onClick = { onAudio(tr) }, selected = tr.selected) { TracksMenuAudioItem(tr) }
            }
            Text("Legenda", color = Palette.dim, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            // "Off" is highlighted when subtitles are disabled or no subtitle track is selected
            val offSelected = subsOff || subs.none { it.selected }
            // Passing null to onSub is how the caller is told to turn subtitles off.
            Focusable(modifier = Modifier.fillMaxWidth(), onClick = { onSub(null) }, selected = offSelected) { Text("Desligada", fontSize = 16.sp, modifier = Modifier.padding(horizontal = 10.dp)) }
            // A subtitle row is highlighted only while subtitles are on, so "Off" and a track are
            // never highlighted together, even when the track is still marked selected.
            subs.forEach { tr ->
                Focusable(modifier = Modifier.fillMaxWidth(), onClick = { onSub(tr) }, selected = tr.selected && !subsOff) { TracksMenuSubItem(tr) }
            }
        }
    }
}

/**
 * Writing intValue notifies readers in composition, and the int-specific state holds the value
 * without boxing.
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

/**
 * Null is an accepted value here and is written like any other.
 */
fun setBoxedIntState(state: androidx.compose.runtime.MutableState<Int?>, v: Int?) {
    state.value = v
}

/**
 * Reading value during composition subscribes the caller to later changes of the stored function.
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
