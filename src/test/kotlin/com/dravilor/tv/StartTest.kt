package com.dravilor.tv

import androidx.compose.ui.test.performClick
import com.dravilor.tv.portal.PortalClient
import com.dravilor.tv.portal.TvMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.time.LocalDate

/** Start and activation against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest : StandIns() {
    /**
     * The Compose test rule that every `waitText`, `has` and `mainClock` call below goes through.
     */
    @get:Rule val rule = appRule()

    @Test
    fun offlineThenRetryReachesThePortal() {
        // Takes a free port and closes the socket at once, so nothing listens there when the app
        // starts and its first portal call fails to connect.
        val port = ServerSocket(0).use { it.localPort }
        launchApp("http://127.0.0.1:$port").use {
            // The offline screen has a heading, a hint and a message ending in a full stop; all
            // three texts must appear.
            rule.waitText("Sem conexão com o servidor")
            rule.waitText("Confira a internet do aparelho.")
            rule.waitText("Sem conexão com o servidor.")
            val late = stubs.PortalStub(port).start()
            try {
                rule.waitText("Tentar de novo").performClick()
                rule.waitText("Vamos configurar seu aparelho")
            } finally {
                // Stopped in `finally` so that a failed wait does not leave the port bound for
                // later tests.
                late.stop()
            }
        }
    }

    @Test
    fun setupShowsTheBoxAndSendsDiagnostics() {
        launchApp(portal.url).use {
            rule.waitText("Vamos configurar seu aparelho")
            rule.waitText(box.id)
            rule.waitText("PIN")
            rule.waitText(box.pin)
            rule.waitText("portal.example")
            rule.waitText("Aguardando uma lista ser cadastrada…")
            rule.waitText("Entrar com dados Xtream")
            rule.waitText("Teste grátis até", substring = true)
            waitFor { box.diagnostics != null }
            // A plain text match on the serialized object: the `os` value only has to start with
            // Android.
            assertTrue(box.diagnostics.toString().contains("\"os\":\"Android"))
            // Boot keeps the identity and the portal's PIN.
            val store = PrefsStore(androidx.test.core.app.ApplicationProvider.getApplicationContext())
            assertEquals(box.secret, store.get("secret"))
            assertEquals(box.pin, store.get("pin"))
        }
    }

    @Test
    fun expiredTrialShowsWhatsappAndBlockedShowsItsTitle() {
        // Set before launch, so the first screen is already the expired one.
        box.status = "expired"
        box.supportName = "Loja Centro"
        box.whatsapp = "5511999990000"
        launchApp(portal.url).use {
            rule.waitText("O teste grátis terminou")
            rule.waitText("Aponte a câmera do celular para falar com Loja Centro no WhatsApp")
            // The number is shown with a leading plus added to the digits stored on `box`.
            rule.waitText("+5511999990000")
        }
        // The second launch keeps `supportName` but drops the number, and shows the blocked title
        // instead.
        box.status = "blocked"
        box.whatsapp = null
        launchApp(portal.url).use {
            rule.waitText("Aparelho bloqueado")
            rule.waitText("Fale com quem vendeu o app informando o MAC abaixo.")
            rule.waitText("portal.example")
        }
    }

    @Test
    fun homeListsTagsBadgeAndNotice() {
        addList("xtream", "Sala")
        addList("plain", "Quarto")
        box.trial = false
        // The ISO date 2031-01-20 must come out as 20/01/2031 in the badge below.
        box.expiresAt = "2031-01-20"
        box.notice = "Manutenção domingo às 3h."
        launchApp(portal.url).use {
            rule.waitText("Suas listas")
            // The tag text is matched exactly, including the three spaces between the name and the
            // bracket.
            rule.waitText("Sala   (Xtream · Padrão)")
            rule.waitText("Quarto   (M3U)")
            rule.waitText("Liberado até 20/01/2031")
            rule.waitText("Manutenção domingo às 3h.")
            // A list added while home is open appears only after "Recarregar" is pressed.
            addList("m3u", "Cozinha")
            rule.waitText("Recarregar").performClick()
            rule.waitText("Cozinha   (M3U)")
        }
    }

    @Test
    fun aSingleListOpensByItself() {
        // With one list the app skips "Suas listas" and opens it, so its name and "Canais" show.
        addList("xtream", "Única")
        launchApp(portal.url).use {
            rule.waitText("Única")
            rule.waitText("Canais")
        }
    }

    @Test
    fun listFetchRefusedShowsExpired() {
        addList("xtream")
        addList("plain")
        // Yesterday's date makes the list fetch refused, and the app shows the same text as an
        // ended trial.
        box.expiresAt = LocalDate.now().minusDays(1).toString()
        launchApp(portal.url).use { rule.waitText("O teste grátis terminou") }
    }

    @Test
    fun waitingScreensFollowTheWebsiteWithNoKeyPressed() {
        launchApp(portal.url).use {
            rule.waitText("Vamos configurar seu aparelho")
            box.status = "blocked"
            // No key is pressed; moving the Compose clock 8.1 s forward is all that lets the
            // screen change from setup to blocked.
            rule.mainClock.advanceTimeBy(8_100)
            rule.waitText("Aparelho bloqueado")
            box.status = "active"
            addList("xtream")
            // Two lists, so home stays on "Suas listas" instead of opening a single list by
            // itself.
            addList("plain")
            rule.mainClock.advanceTimeBy(8_100)
            rule.waitText("Suas listas")
        }
    }

    @Test
    fun messagesShowOnceEach() {
        portal.postMessage(box.id, "Aviso 1", "Primeiro")
        portal.postMessage(box.id, "Aviso 2", "Segundo")
        launchApp(portal.url).use {
            // Both messages queue: the second shows only after the first one's OK.
            rule.waitText("Aviso 1")
            rule.waitText("OK").performClick()
            rule.waitText("Aviso 2")
            rule.waitText("OK").performClick()
            settle(300)
            assertFalse(rule.has("Aviso 2"))
        }
        launchApp(portal.url).use {
            rule.waitText("Vamos configurar seu aparelho")
            // The second launch waits a full second and must show neither message, so seen ids
            // outlive the first launch.
            settle(1000)
            assertFalse(rule.has("Aviso 1") || rule.has("Aviso 2"))
        }
    }

    @Test
    fun backOnHomeAsksBeforeLeaving() {
        addList("xtream")
        addList("plain")
        launchApp(portal.url).use { app ->
            rule.waitText("Suas listas")
            app.back()
            rule.waitText("Sair do aplicativo?")
            rule.waitText("Não").performClick()
            settle(300)
            assertFalse(rule.has("Sair do aplicativo?"))
            app.back()
            rule.waitText("Sair").performClick()
            var finishing = false
            // `isFinishing` is read on the activity's thread through `onActivity` and copied out
            // for the assert.
            app.onActivity { finishing = it.isFinishing }
            assertTrue(finishing)
        }
    }

    // --- the rules the start rests on

    @Test
    fun bootTakesARandomIdentityWhenTheIdIsTakenAndKeepsASavedOne() = runBlocking {
        val client = PortalClient(portal.url)
        val store = MemoryStore()
        // "box" holds the id that ANDROID_ID "" derives; another secret is refused with 409.
        val taken = Boot(client, store, "", appVersion = "2.0.5")
        // Changing the secret on the portal's entry makes the derived identity clash with it.
        portal.devices.getValue(box.id).secret = "OUTRO"
        val view = taken.start() as DeviceView.Setup
        assertNotEquals(box.id, view.identity.deviceId)
        assertEquals(view.identity.deviceId, store.get("deviceId"))
        assertEquals(portal.device(view.identity.deviceId).pin, store.get("pin"))
        // The next start keeps that identity and its PIN instead of meeting the 409 again.
        assertEquals(view.identity, (Boot(client, store, "", appVersion = "2.0.5").start() as DeviceView.Setup).identity)

        // A saved identity that matches ANDROID_ID is reused with its PIN, and a portal PIN replaces it.
        val own = Identity.fromAndroidId("sala")
        // Seeds the store with the identity derived from "sala" and a stale PIN, 111111.
        store.set("deviceId", own.deviceId); store.set("secret", own.secret); store.set("pin", "111111")
        val reused = Boot(client, store, "sala", appVersion = "2.0.5").start() as DeviceView.Setup
        assertEquals(own.deviceId, reused.identity.deviceId)
        // After start the stored PIN is replaced by the PIN the portal returns for that device.
        assertEquals(portal.device(own.deviceId).pin, reused.identity.pin)
    }

    @Test
    fun bootReadsTheRefusedListFetch() = runBlocking {
        addList("xtream")
        val boot = Boot(PortalClient(portal.url), MemoryStore(), "", appVersion = "2.0.5")
        // An expiry three days back with status "active" must still give Expired.
        box.status = "active"; box.expiresAt = LocalDate.now().minusDays(3).toString()
        assertTrue(boot.start() is DeviceView.Expired)
        // The body's status decides: a 403 that says blocked gives Blocked; a refresh sees it too.
        box.status = "blocked"
        assertTrue(boot.refresh(Identity(box.id, box.secret)) is DeviceView.Blocked)
        box.status = "active"; box.expiresAt = null
        assertTrue(boot.refresh(Identity(box.id, box.secret)) is DeviceView.Ready)
        // A secret the portal no longer accepts gives Offline with the portal's "Aparelho não
        // reconhecido." message, rather than Blocked or Expired.
        box.secret = "trocado"
        assertEquals(DeviceView.Offline(Identity(box.id, "x"), "Aparelho não reconhecido."),
            boot.refresh(Identity(box.id, "x")))
    }

    @Test
    fun messagesKeepTheLast50Seen() {
        val store = MemoryStore()
        (1L..51L).forEach { Messages.markSeen(store, it) }
        assertEquals((2L..51L).toList(), Messages.seen(store))
        // Marking an id already kept moves it to the end; nothing is added twice.
        Messages.markSeen(store, 2)
        assertEquals(2L, Messages.seen(store).last())
        val sent = listOf(TvMessage(60, "b"), TvMessage(3, "a"), TvMessage(59, "c"))
        // Id 3 is filtered out as seen, and the rest come back by ascending id: 60 and 59 become
        // [59, 60].
        assertEquals(listOf(59L, 60L), Messages.unseen(sent, listOf(3)).map { it.id })
    }
}
