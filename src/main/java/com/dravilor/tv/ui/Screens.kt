/*
 * Builds the TV's Compose screens and dialogs: loading, offline, first-time setup, expired or
 * blocked, the playlist home, the form that adds or edits a playlist, and popups for exit, support
 * messages and app updates. Each screen draws the state it is handed (DeviceView, StatusResponse,
 * Identity) and reports user choices through callbacks, keeping only local UI state such as the
 * home edit mode, form fields and busy or error flags. Setup and expired screens send the user to
 * the portal through a QR that carries the device id as a mac query parameter, or to a WhatsApp
 * link when the status names a support contact. The form and the update popup run suspend
 * callbacks in a remembered coroutine scope; the String? each returns becomes the error shown on
 * screen, and a saving or busy flag blocks repeat submissions until the call finishes.
 */
package com.dravilor.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dravilor.tv.AppController
import com.dravilor.tv.BuildConfig
import com.dravilor.tv.DeviceView
import com.dravilor.tv.Identity
import com.dravilor.tv.Strings
import com.dravilor.tv.UpdateInfo
import com.dravilor.tv.Updater
import com.dravilor.tv.portal.PlaylistSource
import com.dravilor.tv.portal.StatusResponse
import com.dravilor.tv.portal.TvMessage
import java.net.URLEncoder
import kotlinx.coroutines.launch

// Endereço do portal sem o protocolo, para ser lido e digitado na TV.
private val PortalHost: String
    get() = BuildConfig.PORTAL_URL.replace(Regex("^https?://"), "")

// QR e endereço digitado levam para o mesmo portal, já com o MAC do aparelho.
private fun portalLink(identity: Identity) =
    BuildConfig.PORTAL_URL + "/?mac=" +
        URLEncoder.encode(identity.deviceId, "UTF-8")

/** Título centralizado, grande. */
@Composable
private fun Title(text: String) = Text(
    text,
    fontSize = 36.sp,
    color = Color.White,
    textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
)

/** Linha de apoio, grande e sempre centralizada. */
@Composable
private fun Dim(text: String, size: Int = 20) = Text(
    text, fontSize = size.sp, color = Palette.dim,
    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
)

/** Vencimento da ativação (ou do teste) em dd/mm/aaaa. */
@Composable
private fun Badge(status: StatusResponse) {
    // Keeps the first 10 characters of expiresAt, splits them on '-' and, only when that gives
    // exactly three parts, reverses them: a value starting with YYYY-MM-DD becomes DD/MM/YYYY. A
    // null expiry or any other shape returns early, so no line is drawn at all.
    val date = status.expiresAt
        ?.take(10)?.split('-')?.takeIf { it.size == 3 }
        ?.reversed()?.joinToString("/") ?: return
    // The trial flag only chooses the wording; the same formatted date feeds both texts.
    Dim(if (status.isTrial) Strings.trialUntil(date) else Strings.activeUntil(date))
}

/**
 * A Screen holding only a spinner, for when there is nothing else to draw yet.
 */
@Composable
fun LoadingScreen() = Screen { CircularProgressIndicator(color = Palette.foam) }

/**
 * The raw message is shown in smaller text under the fixed explanation. The retry button takes
 * focus, so a single remote press retries.
 */
@Composable
fun OfflineScreen(message: String, onRetry: () -> Unit) = Screen {
    Title("Sem conexão com o servidor")
    Dim("Confira a internet do aparelho.")
    Dim(message, size = 16)
    Spacer(Modifier.height(24.dp))
    AppButton("Tentar de novo", onRetry, primary = true, autofocus = true)
}

/** Pré-cadastro: passo a passo à esquerda; QR e dados do aparelho à direita. */
@Composable
fun SetupScreen(view: DeviceView.Setup, onXtream: () -> Unit) = Screen {
    // Two columns: the left one takes whatever width is left after the fixed 280dp right column,
    // with 48dp between them.
    Row(
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // ── Esquerda: passo a passo + opção Xtream ─────────────────────────
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Title("Vamos configurar seu aparelho")
            // Draws nothing when the status has no parseable expiry date.
            Badge(view.status)
            Spacer(Modifier.height(8.dp))
            Text(
                "1  No celular ou computador, abra o endereço abaixo (ou leia o QR code).",
                fontSize = 20.sp, color = Color.White
            )
            Text(
                PortalHost,
                fontSize = 26.sp,
                color = Palette.foam,
                modifier = Modifier.padding(vertical = 8.dp)
            )
            Text(
                "2  Digite o MAC e o PIN deste aparelho.", fontSize = 20.sp, color = Color.White
            )
            Text(
                "3  Cadastre sua lista. Ela aparece aqui sozinha.", fontSize = 20.sp, color = Color.White
            )
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner is fixed at 24dp square so it sits on one line with the waiting
                // text.
                CircularProgressIndicator(
                    modifier = Modifier.width(24.dp).height(24.dp),
                    color = Palette.foam
                )
                Spacer(Modifier.width(12.dp))
                Dim("Aguardando uma lista ser cadastrada…")
            }
            Spacer(Modifier.height(20.dp))
            // The Xtream button takes initial focus, since it is the only action on this screen.
            AppButton("Entrar com dados Xtream", onXtream, primary = true, autofocus = true)
        }
        // ── Direita: QR + dados do aparelho ────────────────────────────────
        Column(Modifier.width(280.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The QR opens the portal with the device id URL-encoded in the mac parameter; with
            // form encoding, each ':' in a colon-separated id becomes %3A.
            QrCode(
                portalLink(view.identity), sizeDp = 200
            )
            Spacer(Modifier.height(16.dp))
            Card {
                Dim("MAC", size = 16)
                Text(view.identity.deviceId, fontSize = 28.sp, color = Color.White)
                Dim("PIN", size = 16)
                // A null PIN is shown as dashes instead of an empty line.
                Text(view.identity.pin ?: "— — —", fontSize = 28.sp, color = Color.White)
            }
        }
    }
}

/** Expirado ou bloqueado, com QR do WhatsApp de quem atende ou do portal. */
@Composable
fun ExpiredScreen(identity: Identity, status: StatusResponse, blocked: Boolean) =
    Screen {
    Row(
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // ── Esquerda: o que aconteceu + como resolver ──────────────────────
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Blocked takes precedence over trial: a blocked trial device still reads "Aparelho
            // bloqueado".
            Title(
                when {
                    blocked -> "Aparelho bloqueado"
                    status.isTrial -> "O teste grátis terminou"
                    else -> "Ativação vencida"
                }
            )
            // Trial and paid expiry share the same hint; only blocked devices get a different one.
            Dim(
                when {
                    blocked -> "Fale com quem vendeu o app informando o MAC abaixo."
                    else -> "Para continuar, peça a ativação a quem vendeu o app informando o MAC abaixo."
                }
            )
            Spacer(Modifier.height(24.dp))
            Card {
                Dim("MAC", size = 16)
                Text(identity.deviceId, fontSize = 28.sp, color = Color.White)
            }
        }

        // ── Direita: quem te atende, ou o portal ───────────────────────────
        val whatsapp = status.support?.whatsapp
        Column(
            modifier = Modifier.width(280.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The WhatsApp QR is shown only when support has a whatsapp number; otherwise the
            // column falls back to the portal QR and host.
            if (whatsapp != null) {
                // The !! holds here because whatsapp was read from a non-null support object just
                // above.
                Dim(Strings.talkTo(status.support!!.name), size = 16)
                Spacer(Modifier.height(8.dp))
                // Builds a wa.me link to the support number with a prefilled text; the message
                // gets !status.isTrial and the device id and is URL-encoded so spaces and symbols
                // survive in the query.
                QrCode(
                    content = "https://wa.me/$whatsapp?text=" +
                        URLEncoder.encode(
                            Strings.whatsappMessage(!status.isTrial, identity.deviceId),
                            "UTF-8"
                        ),
                    sizeDp = 220
                )
                // The number is shown with a leading '+' under the QR, for users who dial instead
                // of scanning.
                Text(
                    "+$whatsapp",
                    fontSize = 20.sp,
                    color = Palette.foam
                )
            } else {
                QrCode(
                    content = portalLink(identity), sizeDp = 220
                )
                Text(
                    PortalHost,
                    fontSize = 20.sp,
                    color = Palette.foam
                )
                // The support email is shown only in the portal branch, never next to the WhatsApp
                // QR.
                status.support?.email?.let { Dim(it, size = 16) }
            }
        }
    }
}

/**
 * Lists every playlist as a button that opens it, with a separate edit mode that lists only the
 * editable ones. Edit mode is local remembered state and is left by picking a list, pressing
 * Voltar or pressing Back.
 */
@Composable
fun HomeScreen(
    view: DeviceView.Ready,
    onOpen: (PlaylistSource) -> Unit,
    onReload: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (PlaylistSource) -> Unit = {}
) = Screen {
    // Clicar numa lista abre; editar é um modo à parte.
    var editing by remember { mutableStateOf(false) }
    // Demo lists can be opened but never edited, so they are kept out of the edit list and do not
    // count toward showing the edit button.
    val editable = view.playlists.filterNot { it.isDemo }
    // Em modo edição, o Voltar só sai do modo de edição.
    BackHandler(enabled = editing) { editing = false }
    // The edit view replaces the whole screen; return@Screen stops the normal list from being
    // drawn under it.
    if (editing) {
        Title("Qual lista você quer editar?")
        Spacer(Modifier.height(12.dp))
        // Leaves edit mode before calling onEdit, so coming back to this screen shows the normal
        // list. Only the first entry takes focus.
        editable.forEachIndexed { i, list ->
            AppButton(
                "${list.name}   (${if (list.type == "xtream") "Xtream" else "M3U"})",
                onClick = { editing = false; onEdit(list) },
                autofocus = i == 0,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
            )
        }
        Spacer(Modifier.height(16.dp))
        ButtonRow { AppButton("Voltar", { editing = false }) }
        return@Screen
    }
    Title("Suas listas")
    Badge(view.status)
    Spacer(Modifier.height(12.dp))
    // Any type other than "xtream" is labelled M3U; demo lists are labelled as demos whatever
    // their type.
    view.playlists.forEachIndexed { i, list ->
        val tipo = if (list.isDemo) "Demonstração"
        else if (list.type == "xtream") "Xtream" else "M3U"
        // The default marker is never shown on a demo list.
        val padrao = if (list.isDefault && !list.isDemo) " · Padrão" else ""
        // The first list is both highlighted and focused, so OK on the remote opens it at once.
        AppButton(
            label = "${list.name}   ($tipo$padrao)",
            onClick = { onOpen(list) },
            primary = i == 0, autofocus = i == 0,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        )
    }
    // The optional notice from the status is shown after the list buttons.
    view.status.notice?.let { Dim(it, size = 18) }
    Spacer(Modifier.height(16.dp))
    ButtonRow {
        AppButton("Adicionar lista", onAdd)
        // Hidden when every list is a demo, since edit mode would then be empty.
        if (editable.isNotEmpty()) AppButton("Editar lista", { editing = true })
        AppButton("Recarregar", onReload)
    }
}

/**
 * One form serves three jobs: add by Xtream data, add by M3U link, or edit an existing list when
 * editing is set. Each submit callback returns an error text or null; that value replaces the
 * shown error, so null clears it.
 */
@Composable
fun AddXtreamScreen(
    onSubmit: suspend (String, String, String) -> String?,
    onSubmitM3u: suspend (String) -> String?,
    onCancel: () -> Unit,
    // Null = adicionar. Preenchida = a mesma tela, agora EDITANDO esta lista.
    editing: PlaylistSource? = null,
    onUpdate: suspend (String, String, String, String, String) -> String? = { _, _, _, _, _ -> null },
    onDelete: suspend () -> String? = { null },
) = Screen {
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Splits the stored URL of the list being edited into scheme and the rest; remember is keyed
    // on the list id, so it is recomputed only when a different list is passed.
    val anterior = remember(editing?.id) { AppController.splitScheme(editing?.url.orEmpty()) }
    // Editing starts in M3U mode for any list whose type is not "xtream". Like the other fields
    // below, this is seeded only when the state is first created.
    var isM3u by remember {
        mutableStateOf(editing != null && editing.type != "xtream")
    }
    var name by remember { mutableStateOf(editing?.name ?: "") }
    var m3uUrl by remember {
        mutableStateOf(
            if (editing != null && editing.type != "xtream") editing.url else ""
        )
    }
    // The https toggle starts on only for an Xtream list whose stored URL began with https.
    var https by remember {
        mutableStateOf(editing?.type == "xtream" && anterior.first == "https")
    }
    // For Xtream lists the server field gets the URL without its scheme, so the http/https toggle
    // and the field never both carry the protocol.
    var server by remember {
        mutableStateOf(if (editing?.type == "xtream") anterior.second else "")
    }
    var username by remember { mutableStateOf(editing?.username ?: "") }
    var password by remember { mutableStateOf(editing?.password ?: "") }
    var saving by remember { mutableStateOf(false) }
    var confirmarExclusao by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val fieldColors = fieldColors()

    // Salva a lista colada ou os dados digitados
    fun save() {
        // Ignores presses while a save or delete is running, so Done on the keyboard and the
        // Salvar button cannot start two calls.
        if (saving) return
        // Checks run in order and only the first missing field is reported. The server label has
        // its example cut at " (", so "Servidor (ex.: exemplo.com:8080)" is reported as
        // "Servidor". Username and server fail when blank; the password only fails when empty, so
        // spaces alone pass.
        val missing = when {
            isM3u && m3uUrl.isBlank() -> Strings.addMissing("Endereço da lista (link .m3u)")
            !isM3u && server.isBlank() -> Strings.addMissing("Servidor (ex.: exemplo.com:8080)".substringBefore(" ("))
            !isM3u && username.isBlank() -> Strings.addMissing("Usuário")
            !isM3u && password.isEmpty() -> Strings.addMissing("Senha")
            else -> null
        }
        if (missing != null) { error = missing; return }
        saving = true
        error = null
        // The call runs in the scope remembered for this screen, so it is cancelled if the screen
        // leaves composition.
        scope.launch {
            val url = if (isM3u) {
                m3uUrl
            } else {
                // The Xtream URL is rebuilt from the toggle and the server field, not taken as
                // typed.
                AppController.serverUrl(https, server)
            }
            error = when {
                // An edit always sends name, type, URL, username and password; in M3U mode the
                // username and password are whatever the fields were seeded with. Adding an M3U
                // list passes only the link, and adding Xtream passes no name.
                editing != null -> onUpdate(name, if (isM3u) "m3u" else "xtream", url, username, password)
                isM3u -> onSubmitM3u(m3uUrl)
                else -> onSubmit(url, username, password)
            }
            // Cleared after the callback returns, whether it reported an error or not.
            saving = false
        }
    }

    Title(if (editing != null) "Editar lista" else "Entrar com dados Xtream")
    // The hint appears only when adding, and follows the mode toggle.
    if (editing == null) Dim(
        if (isM3u) "Cole o link da lista M3U que você recebeu. Também dá para cadastrar pelo site, com o MAC e o PIN."
        else "Digite os dados que você recebeu de quem vendeu a lista. Também dá para cadastrar pelo site, com o MAC e o PIN.",
        size = 16
    )
    Spacer(Modifier.height(12.dp))

    // When editing, a name field replaces the mode toggle, so an edited list keeps its type.
    if (editing != null) {
        // O nome da lista — editável, e não há alternância entre os dois modos
        OutlinedTextField(
            value = name, onValueChange = { name = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome da lista") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Next) }),
            singleLine = true, colors = fieldColors
        )
    } else {
        ButtonRow {
            // The highlighted button marks the current mode; switching keeps what was typed in
            // both modes.
            AppButton("Link da lista (M3U)", { isM3u = true }, primary = isM3u)
            AppButton("Dados Xtream", { isM3u = false }, primary = !isM3u)
        }
    }
    Spacer(Modifier.height(8.dp))

    if (isM3u) {
        OutlinedTextField(
            value = m3uUrl, onValueChange = { m3uUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Endereço da lista (link .m3u)") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); save() }),
            singleLine = true, colors = fieldColors
        )
    } else {
        // Protocolo + servidor numa linha.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Focusable(selected = !https, color = Palette.control, onClick = { https = false }) {
                Text("http://", fontSize = 18.sp, color = Color.White)
            }
            Focusable(selected = https, color = Palette.control, onClick = { https = true }) {
                Text("https://", fontSize = 18.sp, color = Color.White)
            }
            OutlinedTextField(
                value = server,
                onValueChange = { v ->
                    // Um endereço colado com o protocolo ajusta a escolha ao lado
                    val (scheme, rest) = AppController.splitScheme(v)
                    if (scheme != null) https = scheme == "https"
                    server = rest
                },
                modifier = Modifier.weight(1f),
                label = { Text("Servidor (ex.: exemplo.com:8080)") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Next) }),
                singleLine = true, colors = fieldColors
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(
                value = username, onValueChange = { username = it },
                modifier = Modifier.weight(1f),
                label = { Text("Usuário") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Next) }),
                singleLine = true, colors = fieldColors
            )
            // Done on the password field, the last field of the form, closes the keyboard and
            // saves.
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                modifier = Modifier.weight(1f),
                label = { Text("Senha") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password, imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); save() }),
                singleLine = true, colors = fieldColors
            )
        }
    }

    // Shows either a validation message from save() or the error text returned by a callback.
    error?.let {
        Text(
            it,
            fontSize = 18.sp,
            color = Palette.danger,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
    Spacer(Modifier.height(16.dp))
    ButtonRow {
        // The label switches to "Salvando…" while a call runs; presses during that time are
        // ignored by save().
        AppButton(if (saving) "Salvando…" else "Salvar", { save() }, primary = true)
        AppButton("Cancelar", onCancel)
        // Deleting is offered only when editing, and goes through a confirmation dialog first.
        if (editing != null) AppButton("Excluir lista", { confirmarExclusao = true })
    }

    // Checking editing again lets the dialog read editing.name without a null check.
    if (confirmarExclusao && editing != null) {
        // Turning off the platform default width lets the dialog take the width of its card.
        Dialog(
            onDismissRequest = { confirmarExclusao = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Card {
                Title("Excluir \"${editing.name}\"?")
                Spacer(Modifier.height(16.dp))
                ButtonRow {
                    // "Não" takes focus, so a stray OK press cancels instead of deleting.
                    AppButton("Não", { confirmarExclusao = false }, autofocus = true)
                    // Closes the dialog first, then reuses the saving flag so Salvar is ignored
                    // while the delete runs; an error text from onDelete is shown like any save
                    // error.
                    AppButton("Excluir", {
                        confirmarExclusao = false
                        saving = true
                        scope.launch {
                            error = onDelete()
                            saving = false
                        }
                    })
                }
            }
        }
    }
}

/** Text fields in white on the card colour, readable on the dark pages. */
@Composable
internal fun fieldColors() = TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = Palette.card,
        unfocusedContainerColor = Palette.card,
    )

/** Confirmar saída. */
@Composable
fun ExitConfirm(onExit: () -> Unit, onStay: () -> Unit) = Dialog(onDismissRequest = onStay) {
    // Dismissing the dialog counts as staying, and "Não" is focused, so leaving the app always
    // takes an explicit move to "Sair".
    Card {
        Title("Sair do aplicativo?")
        Spacer(Modifier.height(16.dp))
        ButtonRow {
            AppButton("Não", onStay, autofocus = true)
            AppButton("Sair", onExit)
        }
    }
}

/** Mensagem do atendimento. */
@Composable
fun MessagePopup(message: TvMessage, onClose: () -> Unit) =
    Dialog(onDismissRequest = onClose) {
        // Dismissing and OK both call onClose, so the caller sees one way of closing.
        Card {
            Title(message.title)
            Dim(message.body)
            Spacer(Modifier.height(16.dp))
            ButtonRow { AppButton("OK", onClose, primary = true, autofocus = true) }
        }
    }

/**
 * Offers to install an update, with local busy, progress and error state. The install call reports
 * progress text through a callback and returns an error text or null when it ends.
 */
@Composable
fun UpdatePopup(info: UpdateInfo, updater: Updater, onLater: () -> Unit) {
    // The context is read during composition and passed into the install call, which runs outside
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // While busy the dialog cannot be dismissed, so the install is not left running behind a
    // closed popup.
    Dialog(
        onDismissRequest = { if (!busy) onLater() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card {
            Title("Nova versão disponível")
            // Progress text is shown only while an install is running.
            if (busy) Dim(progress, size = 16)
            error?.let { Text(it, fontSize = 18.sp, color = Palette.danger) }
            Spacer(Modifier.height(16.dp))
            ButtonRow {
                AppButton("Atualizar agora", {
                    // Ignores repeat presses while busy, so only one install runs at a time.
                    if (!busy) {
                        busy = true
                        error = null
                        scope.launch {
                            // Each progress report replaces the text shown above; a failed install
                            // leaves its error visible and clears busy, so the user can try again
                            // or choose later.
                            error = updater.install(context, info) { progress = it }
                            busy = false
                        }
                    }
                }, primary = true, autofocus = true)
                // Disabled while busy, matching the blocked dismissal.
                AppButton("Depois", onLater, enabled = !busy)
            }
        }
    }
}
