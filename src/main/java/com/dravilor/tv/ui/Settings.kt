package com.dravilor.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dravilor.tv.BuildConfig
import com.dravilor.tv.Store
import com.dravilor.tv.Strings
import com.dravilor.tv.content.AppSettings
import com.dravilor.tv.content.Parental
import com.dravilor.tv.player.BufferLevel
import kotlinx.coroutines.launch

/** The steps of the adult-content PIN dialog. */
private enum class PinStep { Create, Confirm, Enter, Current }

/**
 * Configurações of an opened list: buffer size, guide hours, the adult-content lock, the
 * device's MAC and PIN, and the version.
 */
@Composable
internal fun SettingsPage(
    playlistName: String,
    prefs: Store,
    parental: Parental,
    deviceId: String,
    pinChallenger: suspend () -> String?,
    onAdultChange: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val settings = remember(prefs) { AppSettings(prefs) }
    var buffer by remember { mutableStateOf(BufferLevel.load(prefs)) }
    var offset by remember { mutableIntStateOf(settings.epgOffset) }
    var unlocked by remember { mutableStateOf(parental.isUnlocked) }
    var hasPin by remember { mutableStateOf(parental.hasPin()) }
    var step by remember { mutableStateOf<PinStep?>(null) }
    var firstPin by remember { mutableStateOf("") }
    var pinMessage by remember { mutableStateOf<String?>(null) }
    var newPin by remember { mutableStateOf<String?>(null) }
    var newPinFailed by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(Strings.settingsList(playlistName), color = Palette.text, fontSize = 18.sp)

        Heading(Strings.bufferTitle)
        Hint(Strings.bufferHint)
        ButtonRow {
            BufferLevel.entries.forEach { level ->
                AppButton(level.label, { BufferLevel.save(prefs, level); buffer = level }, primary = buffer == level)
            }
        }

        Heading(Strings.epgOffsetTitle)
        Hint(Strings.epgOffsetHint)
        ButtonRow {
            AppButton("\u2212", { settings.epgOffset = offset - 1; offset = settings.epgOffset })
            Text(Strings.epgOffsetValue(offset), color = Palette.text, fontSize = 20.sp, modifier = Modifier.width(120.dp))
            AppButton("+", { settings.epgOffset = offset + 1; offset = settings.epgOffset })
        }

        Heading(Strings.adultTitle)
        when {
            !hasPin -> AppButton(Strings.pinCreateButton, { pinMessage = null; step = PinStep.Create })
            unlocked -> {
                Hint(Strings.adultUnlocked)
                ButtonRow {
                    AppButton(Strings.adultLock, { parental.lock(); unlocked = false; onAdultChange() })
                    AppButton(Strings.pinChange, { pinMessage = null; step = PinStep.Current })
                }
            }
            else -> {
                Hint(Strings.adultLocked)
                ButtonRow {
                    AppButton(Strings.adultUnlock, { pinMessage = null; step = PinStep.Enter })
                    AppButton(Strings.pinChange, { pinMessage = null; step = PinStep.Current })
                }
            }
        }

        Heading(Strings.deviceTitle)
        Codes(deviceId, newPin ?: prefs.get("pin")?.ifEmpty { null })
        ButtonRow {
            AppButton(Strings.newPinButton, {
                scope.launch {
                    val pin = pinChallenger()
                    newPinFailed = pin == null
                    if (pin != null) newPin = pin
                }
            })
        }
        newPin?.let { Text("${Strings.newPinDone}: $it", color = Palette.foam, fontSize = 20.sp) }
        if (newPinFailed) Text(Strings.newPinFailed, color = Palette.danger, fontSize = 16.sp)
        Hint(Strings.newPinHint)

        Heading(Strings.aboutTitle)
        Text(Strings.about(BuildConfig.VERSION_NAME), color = Palette.text, fontSize = 18.sp)
    }

    step?.let { current ->
        val title = when (current) {
            PinStep.Create -> Strings.pinCreate
            PinStep.Confirm -> Strings.pinConfirm
            PinStep.Enter -> Strings.pinEnter
            PinStep.Current -> Strings.pinCurrent
        }
        PinDialog(title, pinMessage, onCancel = { step = null }) { pin ->
            pinMessage = null
            when (current) {
                PinStep.Create -> { firstPin = pin; step = PinStep.Confirm }
                PinStep.Confirm -> if (pin == firstPin) {
                    parental.setPin(pin)
                    hasPin = true
                    unlocked = parental.isUnlocked
                    step = null
                } else {
                    pinMessage = Strings.pinMismatch
                    step = PinStep.Create
                }
                PinStep.Enter -> if (parental.unlock(pin)) {
                    unlocked = true
                    onAdultChange()
                    step = null
                } else pinMessage = Strings.pinWrong
                PinStep.Current -> if (parental.check(pin)) step = PinStep.Create else pinMessage = Strings.pinWrong
            }
        }
    }
}

@Composable
private fun Heading(text: String) =
    Text(text, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))

@Composable
private fun Hint(text: String) = Text(text, color = Palette.dim, fontSize = 14.sp)

/** Asks for a PIN of Parental.PIN_LENGTH digits. */
@Composable
private fun PinDialog(title: String, message: String?, onCancel: () -> Unit, onDone: (String) -> Unit) {
    // Keyed on the title, so each step starts empty.
    var pin by remember(title) { mutableStateOf("") }
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, color = Palette.text, fontSize = 22.sp)
                OutlinedTextField(
                    pin, { v -> pin = v.filter { it.isDigit() }.take(Parental.PIN_LENGTH) },
                    singleLine = true, colors = fieldColors(), visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                message?.let { Text(it, color = Palette.danger, fontSize = 16.sp) }
                ButtonRow {
                    AppButton("OK", { onDone(pin) }, primary = true, enabled = pin.length == Parental.PIN_LENGTH)
                    AppButton(Strings.cancel, onCancel)
                }
            }
        }
    }
}
