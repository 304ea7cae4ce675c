package com.dravilor.tv

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dravilor.tv.content.createSource
import com.dravilor.tv.player.ErrorReporter
import com.dravilor.tv.portal.PlaylistSource
import com.dravilor.tv.portal.PortalClient
import com.dravilor.tv.ui.AddXtreamScreen
import com.dravilor.tv.ui.BrowseScreen
import com.dravilor.tv.ui.ExitConfirm
import com.dravilor.tv.ui.ExpiredScreen
import com.dravilor.tv.ui.HomeScreen
import com.dravilor.tv.ui.LoadingScreen
import com.dravilor.tv.ui.MessagePopup
import com.dravilor.tv.ui.OfflineScreen
import com.dravilor.tv.ui.SetupScreen
import com.dravilor.tv.ui.UpdatePopup
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))

        // A null ANDROID_ID becomes "", so Boot always gets a non-null string.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val store = PrefsStore(applicationContext)
        // The portal address: BuildConfig.PORTAL_URL unless the start intent names another one.
        val portalUrl = intent?.getStringExtra(EXTRA_PORTAL) ?: BuildConfig.PORTAL_URL
        val portal = PortalClient(portalUrl)
        val updater = Updater(portalUrl)
        // Boot and the controller share one portal and store instance.
        val controller = AppController(
            boot = Boot(
                portal = portal,
                store = store,
                androidId = androidId,
                appVersion = BuildConfig.VERSION_NAME,
            ),
            portal = portal,
            store = store,
            diagnostics = DeviceDiagnostics::collect,
            checkUpdate = { updater.check(BuildConfig.VERSION_NAME) },
        )

        setContent { App(controller, updater) }
    }

    companion object {
        /** Intent extra that points the app at another portal address. */
        const val EXTRA_PORTAL = "portal"
    }
}

/** How often to refresh the device status while waiting. */
private const val STATUS_POLL_MS = 8_000L

/**
 * Compose root. Renders the screen for the controller's [DeviceView] and asks the
 * [AppController] to move between screens. Back navigation closes the current
 * overlay/list first; on the home screen the system exit asks confirmation before
 * leaving the app.
 */
@Composable
fun App(controller: AppController, updater: Updater) {
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once per composition of App; Retry calls start() again on its
    // own.
    LaunchedEffect(Unit) { controller.start() }

    // While waiting (setup / expired / blocked), re-verify status periodically.
    // The effect is keyed on [isWaiting], so the loop is cancelled once the view
    // leaves the waiting states.
    val view = controller.view
    // The add form also counts as not waiting, so polling pauses while the form covers the setup,
    // expired or blocked screen and resumes once it closes.
    val isWaiting = (view is DeviceView.Setup || view is DeviceView.Expired || view is DeviceView.Blocked) && !controller.adding
    LaunchedEffect(isWaiting) {
        // The first refresh comes only after a full interval, because the initial status comes
        // from start().
        while (isWaiting) {
            delay(STATUS_POLL_MS)
            controller.refresh()
        }
    }

    // Where we are: an add-playlist form or an opened list replace the base screen.
    val opened = controller.opened
    val editing = controller.editing
    val overlayOpen = controller.adding || opened != null || editing != null
    // Back closes the foreground overlay (edit → form → list). Only register
    // it while an overlay is open so it never pre-empts the default when closed.
    BackHandler(enabled = overlayOpen) {
        // Checked in the same order the screens stack, so one back press closes only the top
        // layer.
        when {
            editing != null -> controller.editing = null   // close the editor
            controller.adding -> controller.adding = false // close the form
            else -> controller.opened = null
        }
    }

    // Nothing open → we're on the main home screen. Back here asks for
    // confirmation before leaving the app.
    var exitConfirm by remember { mutableStateOf(false) }
    // If the context is not an Activity, confirming exit does nothing.
    val activity = LocalContext.current as? Activity
    // Enabled exactly when the overlay handler is disabled, so only one of the two back handlers
    // is active at a time.
    BackHandler(enabled = !controller.adding && opened == null && editing == null) {
        exitConfirm = true
    }
    if (exitConfirm) {
        ExitConfirm(onExit = { activity?.finish() }, onStay = { exitConfirm = false })
    }

    when {
        // Edit/remove an existing list → a prefilled add form.
        editing != null -> AddXtreamScreen(
            onSubmit = controller::addXtream, onSubmitM3u = controller::addM3u,
            onCancel = { controller.editing = null },
            editing = editing,
            onUpdate = { name, host, user, pass, terms ->
                controller.updatePlaylist(editing.id, name, host, user, pass, terms)
            },
            onDelete = { controller.removePlaylist(editing.id) },
        )
        // Add a brand-new list.
        controller.adding -> AddXtreamScreen(
            onSubmit = controller::addXtream, onSubmitM3u = controller::addM3u,
            onCancel = { controller.adding = false },
        )
        // Open a list → browse it.
        opened != null -> OpenedList(opened, controller, onClose = { controller.opened = null })
        // Still loading.
        view == null -> LoadingScreen()
        // Offline: show the error with a Retry that restarts the controller.
        view is DeviceView.Offline -> OfflineScreen(view.message, onRetry = { scope.launch { controller.start() } })
        view is DeviceView.Setup -> SetupScreen(view, onXtream = { controller.adding = true })
        // Expired and blocked share one screen and differ only by the blocked flag.
        view is DeviceView.Expired -> ExpiredScreen(view.identity, view.status, blocked = false)
        view is DeviceView.Blocked -> ExpiredScreen(view.identity, view.status, blocked = true)
        view is DeviceView.Ready -> HomeScreen(
            view,
            onOpen = { controller.opened = it },
            onReload = { scope.launch { controller.refresh() } },
            onAdd = { controller.adding = true },
            onEdit = { controller.editing = it },
        )
    }

    // Pending message and update popups on top of the current screen.
    val message = controller.messages.firstOrNull()
    // Only the head of the queue is shown; the next appears once this one leaves messages.
    if (message != null) {
        MessagePopup(message, onClose = controller::dismissMessage)
    }
    controller.update?.let { u ->
        UpdatePopup(u, updater, onLater = { controller.update = null })
    }
}

/**
 * The opened list: browse its content.
 */
@Composable
private fun OpenedList(source: PlaylistSource, controller: AppController, onClose: () -> Unit) {
    // Keyed on the list id: opening another list builds a fresh source, while recompositions of
    // the same list reuse it.
    val contentSource = remember(source.id) { createSource(source) }
    val ctx = LocalContext.current.applicationContext
    val prefs = remember { PrefsStore(ctx) }
    // Error reporter that forwards reports to the controller's log.
    val scope = rememberCoroutineScope()
    // Remembered without a key, so it keeps the first controller and scope. Sends run in this
    // screen's scope and are cancelled if the list closes first.
    val reporter = remember { ErrorReporter({ type, message, detail ->
        scope.launch { controller.sendLog(type, message, detail) }
    }) }
    BrowseScreen(
        playlistName = source.name,
        source = contentSource,
        prefs = prefs,
        cacheKey = source.id,
        reporter = reporter,
        adultTerms = controller.adultTerms(),
        deviceId = controller.deviceId(),
        pinChallenger = controller::newPin,
        onClose = onClose,
    )
}
