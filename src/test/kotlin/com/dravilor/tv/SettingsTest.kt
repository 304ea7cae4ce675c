/*
 * Tests the settings page of an opened list, first through the UI and then through its storage
 * rules directly. openSettings goes from Canais to the page titled Lista: Sala, and typePin fills
 * the first text field and confirms with OK. lock resets the Parental session after each test, so
 * an unlock does not carry over into the next one.
 */
package com.dravilor.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dravilor.tv.content.AppSettings
import com.dravilor.tv.content.EpgEntry
import com.dravilor.tv.content.Parental
import com.dravilor.tv.content.shiftEpg
import com.dravilor.tv.player.BufferLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The settings page of an opened list, against both stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : StandIns() {
    @get:Rule val rule = appRule()
    private val prefs get() = PrefsStore(ApplicationProvider.getApplicationContext())

    @After fun lock() = Parental.resetSession()

    private fun openSettings() {
        rule.waitText("Canais")
        rule.onAllNodesWithContentDescription("Configurações")[0].performClick()
        rule.waitText("Lista: Sala")
    }

    private fun typePin(pin: String) {
        // Waits for a text field to exist before typing, since the PIN dialog may not have been
        // composed yet.
        waitFor { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(pin)
        rule.waitText("OK").performClick()
    }

    @Test
    fun bufferGuideHoursDeviceAndAbout() {
        addList("xtream", "Sala")
        launchApp(portal.url).use {
            openSettings()
            rule.waitText("Buffer do vídeo")
            rule.waitText("Grande").performClick()
            // The buffer choice is stored under its enum name.
            waitFor { prefs.get("dravilor.buffer") == "LARGE" }
            rule.waitText("Sem ajuste")
            // Two presses of + give +2 h, and five of − then give −3 h. Sixteen more + would reach
            // +13 but stop at +12.
            repeat(2) { rule.waitText("+").performClick() }
            rule.waitText("+2 h")
            repeat(5) { rule.waitText("−").performClick() }
            rule.waitText("−3 h")
            repeat(16) { rule.waitText("+").performClick() }
            rule.waitText("+12 h")
            rule.waitText("DraviLor 2.0.5")
            rule.waitText(box.id)
            rule.waitText(box.pin)
            // Below the fold: pressed through its click action.
            rule.waitText("Gerar novo PIN")
            rule.onAllNodes(hasText("Gerar novo PIN") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            waitFor { rule.has("Novo PIN do aparelho", substring = true) }
            rule.waitText("Novo PIN do aparelho: ${box.pin}")
            // Once box.secret has changed, the second request ends in the error message.
            box.secret = "mudou"
            rule.onAllNodes(hasText("Gerar novo PIN") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            rule.waitText("Não foi possível gerar o PIN agora.")
        }
    }

    @Test
    fun adultLockWithPin() {
        addList("xtream", "Sala")
        launchApp(portal.url).use {
            openSettings()
            rule.waitText("Criar PIN").performClick()
            rule.waitText("Crie um PIN de 4 números"); typePin("1234")
            // A mismatched confirmation shows the error and starts over; the next two entries
            // create the PIN and hide the adult content.
            rule.waitText("Digite o PIN de novo"); typePin("9999")
            rule.waitText("Os PINs não batem. Tente de novo.")
            typePin("1234"); typePin("1234")
            rule.waitText("Oculto. Digite o PIN para mostrar.")
            rule.waitText("Desbloquear com PIN").performClick()
            // A wrong PIN is refused and Cancelar closes the prompt; the right PIN shows adult
            // content until the app closes.
            typePin("0000")
            rule.waitText("PIN errado.")
            rule.waitText("Cancelar").performClick()
            rule.waitText("Desbloquear com PIN").performClick()
            typePin("1234")
            rule.waitText("Visível até fechar o app.")
            rule.waitText("Canais").performClick()
            rule.waitText("Adultos +18")
            rule.waitText("Noite Quente", substring = true)
            rule.onAllNodesWithContentDescription("Configurações")[0].performClick()
            rule.waitText("Ocultar de novo").performClick()
            rule.waitText("Canais").performClick()
            rule.waitText("Notícias")
            assertFalse(rule.has("Adultos +18"))
            rule.onAllNodesWithContentDescription("Configurações")[0].performClick()
            rule.waitText("Trocar PIN").performClick()
            // Changing the PIN asks for the current one first, and the new PIN is then checked
            // through Parental once stored.
            rule.waitText("Digite o PIN atual"); typePin("1234")
            rule.waitText("Crie um PIN de 4 números"); typePin("4321"); typePin("4321")
            waitFor { Parental(prefs).check("4321") }
        }
    }

    @Test
    fun settingRules() {
        val store = MemoryStore()
        val settings = AppSettings(store)
        assertEquals(0, settings.epgOffset)
        // Stored offsets are clamped to ±12 hours and non-numbers read as 0. The setter clamps
        // too, so −20 is stored as −12.
        store.set("dravilor.epgOffset", "15"); assertEquals(12, settings.epgOffset)
        store.set("dravilor.epgOffset", "x"); assertEquals(0, settings.epgOffset)
        settings.epgOffset = -20; assertEquals("-12", store.get("dravilor.epgOffset"))
        val entries = listOf(EpgEntry("a", null, 0, 1000))
        // A zero shift returns the very same list, while −2 hours moves both start and end by
        // −7_200_000 ms.
        assertSame(entries, shiftEpg(entries, 0))
        assertEquals(EpgEntry("a", null, -7_200_000, -7_199_000), shiftEpg(entries, -2)[0])
        assertEquals(BufferLevel.NORMAL, BufferLevel.load(store))
        // An unknown stored name falls back to NORMAL.
        store.set("dravilor.buffer", "HUGE"); assertEquals(BufferLevel.NORMAL, BufferLevel.load(store))
        BufferLevel.save(store, BufferLevel.MAX); assertEquals(BufferLevel.MAX, BufferLevel.load(store))
        val parental = Parental(store)
        assertFalse(parental.check("1234"))
        parental.setPin("1234")
        // The PIN is kept as a 64-character value rather than as its digits.
        assertNotEquals("1234", store.get("dravilor.parental"))
        assertEquals(64, store.get("dravilor.parental")!!.length)
    }
}
