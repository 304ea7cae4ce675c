package com.dravilor.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerTest : StandIns() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun movie() {
        addList("xtream")
        launchApp(portal.url).use { app ->
            rule.waitText("Filmes").performClick()
            rule.tile("Corrida Final (2021)").performClick()
            rule.waitText("Assistir").performClick()
            rule.waitText("Sem imagem", substring = true)
            rule.press(Key.MediaPlayPause)
            settle(500)
            rule.press(Key.DirectionCenter)
            rule.mainClock.advanceTimeBy(600)
            settle(200)
            println("DBG1 " + rule.texts())
            rule.press(Key.DirectionRight); rule.press(Key.DirectionRight)
            rule.mainClock.advanceTimeBy(600)
            settle(200)
            println("DBG " + rule.texts())
            app.screenshot(File("target/p1.png"))
        }
    }
}
