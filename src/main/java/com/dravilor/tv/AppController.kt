package com.dravilor.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dravilor.tv.portal.Diagnostics
import com.dravilor.tv.portal.LogContext
import com.dravilor.tv.portal.PlaylistSource
import com.dravilor.tv.portal.PortalApi
import com.dravilor.tv.portal.PortalException
import com.dravilor.tv.portal.TvMessage

/**
 * The activation lifecycle as the UI sees it: [boot] returns a closed set of views
 * and this class forwards them.
 */
class AppController(
    private val boot: Boot,
    private val portal: PortalApi,
    private val store: Store,
    private val diagnostics: () -> Diagnostics,
    /** Self-update check; null means there is no update. */
    private val checkUpdate: suspend () -> UpdateInfo? = { null },
) {
    var view: DeviceView? by mutableStateOf<DeviceView?>(null)
        private set
    var adding by mutableStateOf(false)

    /** The playlist that opened. */
    var opened by mutableStateOf<PlaylistSource?>(null)
    /** The playlist whose edit screen is open; cleared after a save or a removal. */
    var editing by mutableStateOf<PlaylistSource?>(null)

    /** Messages the seller sent, not yet read. Fetched after boot; the dialog shows the head. */
    var messages by mutableStateOf<List<TvMessage>>(emptyList())
        private set
    /** An update the panel offers, or null. Set after boot. */
    var update by mutableStateOf<UpdateInfo?>(null)

    // The view is cleared first, so the UI leaves its previous state while boot runs.
    suspend fun start() {
        view = null
        val started = boot.start()
        view = started
        if (started is DeviceView.Ready) {
            // Auto-open applies only to a Ready view, and only when autoOpen picks exactly one
            // non-demo list.
            autoOpen(started.playlists)?.let { opened = it }
        }
        val identity = identityOf(started) ?: return
        // Offline: there is no panel to report to.
        if (started is DeviceView.Offline) return
        // A failed diagnostics upload is swallowed so it cannot stop messages and the update check
        // from loading.
        runCatching { portal.diagnostics(identity, diagnostics()) }
        loadMessages(identity)
        update = checkUpdate()
    }

    suspend fun refresh() {
        // Without a current view or an identity there is nothing to refresh, and the view is left
        // as it is.
        val current = view ?: return
        val identity = identityOf(current) ?: return
        view = boot.refresh(identity)
    }

    suspend fun addXtream(server: String, user: String, password: String): String? {
        val identity = view?.let(::identityOf) ?: return "Não foi possível cadastrar a lista."
        val id = try {
            // Server and user are trimmed but the password is sent exactly as typed.
            portal.addPlaylist(identity, nameFromServer(server), server.trim(), user.trim(), password)
        } catch (e: PortalException) {
            return e.message ?: "Não foi possível cadastrar a lista."
        }
        // The list is refreshed before reading it back, so the new id can be found and opened; if
        // the refreshed view is not Ready, nothing opens.
        view = boot.refresh(identity)
        (view as? DeviceView.Ready)?.let { ready -> opened = ready.playlists.firstOrNull { it.id == id } }
        // The add form closes only on success; each failure path above returns early and leaves it
        // open.
        adding = false
        return null
    }

    /** A failure report, sent from whichever screen it happened on. */
    suspend fun sendLog(type: String, message: String, context: LogContext) {
        val identity = view?.let(::identityOf) ?: return
        runCatching { portal.log(identity, type, message, context) }
    }

    suspend fun addM3u(link: String): String? {
        val identity = view?.let(::identityOf) ?: return "Não foi possível cadastrar a lista."
        // A link without an http or https scheme gets "http://" in front.
        val stream = link.trim().let {
            if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(it)) it else "http://$it"
        }
        val id = try {
            portal.addM3u(identity, nameFromServer(stream), stream)
        } catch (e: PortalException) {
            return e.message ?: "Não foi possível cadastrar a lista."
        }
        view = boot.refresh(identity)
        (view as? DeviceView.Ready)?.let { ready -> opened = ready.playlists.firstOrNull { it.id == id } }
        adding = false
        return null
    }

    /**
     * Save the edit screen's answer. An M3U URL goes through the same scheme repair as a
     * fresh add. null on success, the panel's message otherwise.
     */
    suspend fun updatePlaylist(
        id: Long, name: String, type: String, url: String, username: String, password: String,
    ): String? {
        val identity = view?.let(::identityOf) ?: return "Não foi possível cadastrar a lista."
        // Any type other than "xtream" is handled as M3U: the scheme is repaired and null
        // credentials are sent.
        val isM3u = type != "xtream"
        val stream = url.trim().let {
            if (isM3u && !Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(it)) "http://$it" else it
        }
        try {
            portal.updatePlaylist(
                identity, id,
                name = name.trim().ifEmpty { nameFromServer(stream) }.take(80),
                type = type, url = stream,
                username = if (isM3u) null else username.trim(),
                password = if (isM3u) null else password,
            )
        } catch (e: PortalException) {
            return e.message ?: "Não foi possível cadastrar a lista."
        }
        view = boot.refresh(identity)
        editing = null
        return null
    }

    /** Remove the playlist being edited; null on success, the panel's message otherwise. */
    suspend fun removePlaylist(id: Long): String? {
        val identity = view?.let(::identityOf) ?: return "Não foi possível apagar a lista."
        try {
            portal.deletePlaylist(identity, id)
        } catch (e: PortalException) {
            return e.message ?: "Não foi possível apagar a lista."
        }
        // The opened list is cleared only if it is the one removed. The editor closes after the
        // refresh, since closing it cancels the scope this call runs in.
        if (opened?.id == id) opened = null
        view = boot.refresh(identity)
        editing = null
        return null
    }

    /** The adult-content terms from the panel status; empty unless the box is ready. */
    fun adultTerms(): List<String> = (view as? DeviceView.Ready)?.status?.adultTerms ?: emptyList()

    /**
     * Ask for a brand-new PIN. null when there is no identity or the panel refuses.
     */
    suspend fun newPin(): String? {
        val identity = view?.let(::identityOf) ?: return null
        return try {
            portal.resetPin(identity)
        } catch (e: PortalException) {
            null
        }
    }

    /** The id the panel keys the box by; empty while there is no identity. */
    fun deviceId(): String = view?.let(::identityOf)?.deviceId ?: ""

    /** The head of the queue is on screen; put it away for good. */
    fun dismissMessage() {
        val head = messages.firstOrNull() ?: return
        // The id is recorded in the store that loadMessages reads, so a later fetch leaves this
        // message out.
        Messages.markSeen(store, head.id)
        messages = messages.drop(1)
    }

    private suspend fun loadMessages(identity: Identity) {
        // A failed fetch leaves the queue as it was.
        runCatching { portal.messages(identity) }.onSuccess { sent ->
            messages = Messages.unseen(sent, Messages.seen(store))
        }
    }

    companion object {
        /** What a box opens to when the seller has sent it exactly one list. */
        fun autoOpen(playlists: List<PlaylistSource>): PlaylistSource? =
            playlists.singleOrNull()?.takeIf { !it.isDemo }

        fun identityOf(v: DeviceView): Identity? = when (v) {
            is DeviceView.Setup -> v.identity
            is DeviceView.Ready -> v.identity
            is DeviceView.Expired -> v.identity
            is DeviceView.Blocked -> v.identity
            is DeviceView.Offline -> v.identity
        }

        /**
         * Splits a typed `http://` or `https://` prefix (lowercased) from the rest of the
         * trimmed input; the scheme is null when there is none.
         */
        fun splitScheme(input: String): Pair<String?, String> {
            val trimmed = input.trim()
            val scheme = Regex("^(https?)://", RegexOption.IGNORE_CASE).find(trimmed)
                ?: return null to trimmed
            return scheme.groupValues[1].lowercase() to trimmed.substring(scheme.value.length)
        }

        /**
         * The toggle's protocol in front of the typed host, with any typed scheme dropped
         * and trailing slashes trimmed.
         */
        fun serverUrl(https: Boolean, typed: String): String {
            val (_, host) = splitScheme(typed)
            return (if (https) "https" else "http") + "://" + host.trimEnd('/')
        }

        /** The host part of a server string, used as the default list name. */
        fun nameFromServer(server: String): String {
            val host = server.trim()
                .replace(Regex("^[a-zA-Z]+://"), "")
                .substringBefore('/')
                .substringBefore(':')
            // An input with no host part falls back to the fixed name. Both results are capped at
            // 80 characters.
            return host.ifEmpty { "Minha lista" }.take(80)
        }
    }
}
