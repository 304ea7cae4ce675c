package com.dravilor.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun offlineWhenNoPortalAnswers() {
        val closed = ServerSocket(0).use { it.localPort }
        launchApp("http://127.0.0.1:$closed").use {
            rule.waitText("Sem conexão com o servidor")
            rule.waitText("Confira a internet do aparelho.")
            rule.waitText("Sem conexão com o servidor.")
            rule.waitText("Tentar de novo")
        }
    }
}
