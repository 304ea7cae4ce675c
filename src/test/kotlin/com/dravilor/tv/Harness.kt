package com.dravilor.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts MainActivity pointed at [portal], as a run would. */
internal fun launchApp(portal: String): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_PORTAL, portal),
)

/** Moves the main looper's clock in small steps while real threads (HTTP, the player) work. */
fun settle(ms: Long = 10) {
    val end = System.nanoTime() + ms * 1_000_000
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    } while (System.nanoTime() < end)
}

/** Waits (real time) until [cond] holds, moving the clock meanwhile. */
fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!cond()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }
}

fun ComposeTestRule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Waits until [text] shows, and returns its node. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    waitFor(timeoutMs) { has(text, substring) }
    return onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
}

/** Draws the window into [file] as PNG (captureToImage does not work under Robolectric). */
internal fun ActivityScenario<MainActivity>.screenshot(file: File) = onActivity { a ->
    val decor = a.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
