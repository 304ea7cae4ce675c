package com.dravilor.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.async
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
    do turn() while (System.nanoTime() < end)
}

/** Waits (real time) until [cond] holds, moving the clock meanwhile. */
fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!cond()) {
        check(System.nanoTime() < end) { "timed out" }
        turn()
    }
}

fun ComposeTestRule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Waits until [text] shows, and returns its node. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    try { waitFor(timeoutMs) { has(text, substring) } } catch (e: IllegalStateException) { throw AssertionError("no \"$text\" in ${texts()}") }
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

/** The box's identity as the app derives it under Robolectric. */
fun boxIdentity(): Identity = Identity.fromAndroidId(
    android.provider.Settings.Secure.getString(
        ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver,
        android.provider.Settings.Secure.ANDROID_ID,
    ) ?: "",
)

/** Both stand-ins, started per test; the box is known to the portal before the app starts. */
open class StandIns {
    val portal = stubs.PortalStub().start()
    val lists = stubs.ListServer().start()
    val box: stubs.PortalStub.Device = portal.register(kotlinx.serialization.json.buildJsonObject {
        put("device_id", kotlinx.serialization.json.JsonPrimitive(boxIdentity().deviceId))
        put("device_secret", kotlinx.serialization.json.JsonPrimitive(boxIdentity().secret))
    })

    /** Adds a list as the seller's website does; [kind] is "xtream", "m3u" (get.php) or "plain" (no credentials). */
    fun addList(kind: String, name: String = "Lista $kind"): stubs.PortalStub.Playlist = portal.addList(box, kotlinx.serialization.json.buildJsonObject {
        put("name", kotlinx.serialization.json.JsonPrimitive(name))
        put("type", kotlinx.serialization.json.JsonPrimitive(if (kind == "xtream") "xtream" else "m3u"))
        put("url", kotlinx.serialization.json.JsonPrimitive(when (kind) { "xtream" -> lists.url; "m3u" -> lists.m3uUrl(); else -> "${lists.url}/lists/plain.m3u" }))
        put("username", kotlinx.serialization.json.JsonPrimitive(lists.username))
        put("password", kotlinx.serialization.json.JsonPrimitive(lists.password))
    })

    @org.junit.After
    fun stopStandIns() {
        portal.stop()
        lists.stop()
    }
}

/** The text field labelled [label]. */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction {
    waitFor { onAllNodes(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText(label))[0]
}

internal fun androidx.test.core.app.ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Every text on screen, dialogs included: text, [field text], <description>. */
fun ComposeTestRule.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
        val c = n.config
        if (androidx.compose.ui.semantics.SemanticsProperties.Text in c) c[androidx.compose.ui.semantics.SemanticsProperties.Text].forEach { out += it.text }
        if (androidx.compose.ui.semantics.SemanticsProperties.EditableText in c) out += "[${c[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text}]"
        if (androidx.compose.ui.semantics.SemanticsProperties.ContentDescription in c) c[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription].forEach { out += "<$it>" }
        n.children.forEach(::walk)
    }
    onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** Runs [block] off the main thread while the main looper keeps turning, and returns its result. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> pump(block: suspend () -> T): T {
    val job = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) { block() }
    waitFor { job.isCompleted }
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return job.getCompleted()
}

/** The clickable tile holding the image described as [name]. */
fun ComposeTestRule.tile(name: String): SemanticsNodeInteraction {
    val matcher = androidx.compose.ui.test.hasClickAction() and
        androidx.compose.ui.test.hasAnyDescendant(androidx.compose.ui.test.hasContentDescription(name))
    try { waitFor { onAllNodes(matcher, true).fetchSemanticsNodes().isNotEmpty() } } catch (e: IllegalStateException) { throw AssertionError("no <$name> in ${texts()}") }
    return onAllNodes(matcher, true)[0]
}

/** Presses [key] on the remote: down and up, to whatever has the focus. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun ComposeTestRule.press(key: androidx.compose.ui.input.key.Key) =
    onAllNodes(androidx.compose.ui.test.isRoot())[0].performKeyInput { pressKey(key) }

/**
 * The rule every app test uses. Effects run on a standard test dispatcher, so a coroutine that
 * comes back from Dispatchers.IO continues on the main thread, as on a device (the default,
 * unconfined one, would continue on the IO thread).
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)
fun appRule(): ComposeTestRule {
    val dispatcher = kotlinx.coroutines.test.StandardTestDispatcher()
    scheduler = dispatcher.scheduler
    // Whenever the main thread has nothing else to do, the coroutines that are due run on it.
    Looper.getMainLooper().queue.addIdleHandler { dispatcher.scheduler.runCurrent(); true }
    return androidx.compose.ui.test.junit4.createEmptyComposeRule(dispatcher)
}

/** The effects' scheduler: [settle] and [waitFor] run what is due on it, without moving its clock. */
private var scheduler: kotlinx.coroutines.test.TestCoroutineScheduler? = null

/** One turn of the main thread: due coroutines, then 10 ms of the looper's clock. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private fun turn() {
    scheduler?.runCurrent()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(1)
}

