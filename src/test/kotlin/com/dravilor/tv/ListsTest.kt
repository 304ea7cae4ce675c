/*
 * Drives the app's list form, both from first setup and from the list picker, and checks what the
 * portal recorded for this box. The form names the first empty field and sends nothing. A refusal
 * from the portal is shown while the form stays open. A saved list opens straight into browsing.
 * Edits are checked through the Playlist objects addList returned, which reflect the portal's
 * records after each save. The last test calls AppController's address helpers directly, with no
 * UI.
 */
package com.dravilor.tv

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding, editing and deleting lists from the box, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class ListsTest : StandIns() {
    @get:Rule val rule = appRule()

    /**
     * The label of the Xtream server field, used to find that field.
     */
    private val server = "Servidor (ex.: exemplo.com:8080)"

    @Test
    fun addXtreamFromSetupThenItOpens() {
        // With no lists, the app starts on setup and offers Xtream entry.
        launchApp(portal.url).use {
            rule.waitText("Entrar com dados Xtream").performClick()
            rule.field(server).performTextInput("exa mple.com")
            rule.field("Usuário").performTextInput(lists.username)
            rule.field("Senha").performTextInput(lists.password)
            rule.waitText("Salvar").performClick()
            // The portal refuses it; its message shows and the form stays.
            rule.waitText("Endereço da lista inválido.")
            // The refused address left the box without any list.
            assertTrue(box.lists.isEmpty())
            rule.field(server).performTextClearance()
            // A typed scheme moves the toggle and trailing slashes go.
            rule.field(server).performTextInput(lists.url + "/")
            rule.waitText("Salvar").performClick()
            rule.waitText("Canais")
            val saved = box.lists.single()
            // The name defaults to the server's host 127.0.0.1. The URL keeps its http scheme
            // without the trailing slash, and the type is xtream.
            assertEquals(listOf("127.0.0.1", "xtream", lists.url, lists.username), listOf(saved.name, saved.type, saved.url, saved.username))
        }
    }

    /**
     * Each press of Salvar names only the next missing field, in order: Servidor, Usuário, Senha.
     * Switching to M3U asks only for the link. The box still has exactly its 2 lists afterwards.
     */
    @Test
    fun emptyFieldsAreNamedAndNothingIsSent() {
        addList("xtream"); addList("plain")
        launchApp(portal.url).use {
            rule.waitText("Adicionar lista").performClick()
            rule.waitText("Salvar").performClick()
            rule.waitText("Preencha: Servidor.")
            rule.field(server).performTextInput("tv.exemplo.com")
            rule.waitText("Salvar").performClick()
            rule.waitText("Preencha: Usuário.")
            rule.field("Usuário").performTextInput("ana")
            rule.waitText("Salvar").performClick()
            rule.waitText("Preencha: Senha.")
            rule.waitText("Link da lista (M3U)").performClick()
            rule.waitText("Salvar").performClick()
            rule.waitText("Preencha: Endereço da lista (link .m3u).")
            assertEquals(2, box.lists.size)
            rule.waitText("Cancelar").performClick()
            rule.waitText("Suas listas")
        }
    }

    @Test
    fun addM3uWithoutSchemeGetsHttp() {
        addList("xtream"); addList("plain")
        launchApp(portal.url).use { app ->
            rule.waitText("Adicionar lista").performClick()
            rule.waitText("Link da lista (M3U)").performClick()
            rule.field("Endereço da lista (link .m3u)").performTextInput(lists.url.removePrefix("http://") + "/lists/plain.m3u")
            rule.waitText("Salvar").performClick()
            rule.waitText("Canais")
            assertEquals(lists.url + "/lists/plain.m3u", box.lists.last().url)
            app.back()
            rule.waitText("Suas listas")
            rule.waitText("Adicionar lista").performClick()
            // Reopening the form starts again in Xtream mode, not in the M3U mode used last.
            rule.waitText("Dados Xtream")
            app.back()
            rule.waitText("Suas listas")
        }
    }

    @Test
    fun editThenDeleteAList() {
        // The returned Playlist objects are the portal's records, and they are checked after each
        // edit.
        val sala = addList("xtream", "Sala")
        val quarto = addList("plain", "Quarto")
        launchApp(portal.url).use {
            rule.waitText("Editar lista").performClick()
            rule.waitText("Qual lista você quer editar?")
            rule.waitText("Sala   (Xtream)").performClick()
            rule.waitText("Editar lista")
            // Editing an existing list shows no type toggle.
            assertFalse(rule.has("Dados Xtream"))
            rule.field("Nome da lista").performTextClearance()
            rule.field("Nome da lista").performTextInput("Sala nova")
            // The server field comes prefilled without its scheme.
            assertTrue(rule.has(lists.url.removePrefix("http://")))
            rule.waitText("Salvar").performClick()
            rule.waitText("Sala nova   (Xtream · Padrão)")
            // The password is kept even though it was not retyped.
            assertEquals(listOf("Sala nova", lists.url, lists.password), listOf(sala.name, sala.url, sala.password))

            rule.waitText("Editar lista").performClick()
            rule.waitText("Quarto   (M3U)").performClick()
            rule.field("Endereço da lista (link .m3u)").performTextClearance()
            rule.field("Endereço da lista (link .m3u)").performTextInput("127.0.0.1:9/outra.m3u")
            rule.waitText("Salvar").performClick()
            rule.waitText("Suas listas")
            assertEquals("http://127.0.0.1:9/outra.m3u", quarto.url)
            assertNull(quarto.username)

            rule.waitText("Editar lista").performClick()
            rule.waitText("Quarto   (M3U)").performClick()
            rule.waitText("Excluir lista").performClick()
            rule.waitText("Excluir \"Quarto\"?")
            // Não cancels the delete, so the count stays at 2.
            rule.waitText("Não").performClick()
            assertEquals(2, box.lists.size)
            rule.waitText("Excluir lista").performClick()
            rule.waitText("Excluir").performClick()
            waitFor { !rule.has("Quarto   (M3U)") }
            // After confirming, only Sala remains.
            assertEquals(listOf(sala), box.lists)
        }
    }

    @Test
    fun schemeHostAndDefaultName() {
        // splitScheme trims spaces, lowercases the scheme, and returns a null scheme when none is
        // typed.
        assertEquals("https" to "tv.com:8080/x", AppController.splitScheme("  HTTPS://tv.com:8080/x "))
        assertEquals(null to "tv.com", AppController.splitScheme("tv.com"))
        // With true, serverUrl uses https in place of the typed scheme and removes trailing
        // slashes.
        assertEquals("https://tv.com:8080", AppController.serverUrl(true, "http://tv.com:8080//"))
        assertEquals("http://tv.com", AppController.serverUrl(false, "tv.com"))
        // nameFromServer takes the host without its port for any scheme. With no host it falls
        // back to "Minha lista", and a 90-character input is cut to 80.
        assertEquals("tv.com", AppController.nameFromServer("rtmp://tv.com:8080/get.php?u=1"))
        assertEquals("Minha lista", AppController.nameFromServer("http://"))
        assertEquals(80, AppController.nameFromServer("a".repeat(90)).length)
    }
}
