package com.dravilor.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest : StandIns() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun movie() {
        addList("xtream")
        launchApp(portal.url).use { app ->
            rule.waitText("Filmes").performClick()
            waitFor { rule.onAllNodesWithContentDescription("Corrida Final (2021)").fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithContentDescription("Corrida Final (2021)")[0].performClick()
            rule.waitText("Assistir").performClick()
            rule.waitText("Sem imagem", substring = true)
            app.screenshot(File("target/p1.png"))
            println("LOGS " + box.logs)
        }
    }
}
