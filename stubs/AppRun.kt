// The README's run, not a test: starts both stand-ins and the app (MainActivity under Robolectric,
// its portal setting pointed at the portal stand-in), optionally gives the box lists on the
// website side and presses or types what -Dapp.click names, and writes what the window shows to
// target/app*.png and its text to the console. Started by name: mvn test -Dtest=AppRun.
package stubs

import android.provider.Settings
import com.dravilor.tv.appRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dravilor.tv.Identity
import com.dravilor.tv.launchApp
import com.dravilor.tv.screenshot
import com.dravilor.tv.settle
import com.dravilor.tv.texts
import com.dravilor.tv.waitFor
import com.dravilor.tv.waitText
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule val rule = appRule()

    @Test
    fun run() {
        val portal = PortalStub(Integer.getInteger("portal.port", 0)).start()
        val lists = ListServer(Integer.getInteger("list.port", 0)).start()
        println("portal ${portal.url}, lists ${lists.url}")
        try {
            val wanted = System.getProperty("app.lists", "").split(',').filter { it.isNotBlank() }
            if (wanted.isNotEmpty()) {
                // The box registers itself on start; the website knows it already here, so the lists are there at once.
                val androidId = Settings.Secure.getString(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                val id = Identity.fromAndroidId(androidId)
                val device = portal.register(buildJsonObject { put("device_id", id.deviceId); put("device_secret", id.secret) })
                for (kind in wanted) portal.addList(device, buildJsonObject {
                    put("name", "Lista $kind"); put("type", if (kind == "xtream") "xtream" else "m3u")
                    put("url", if (kind == "xtream") lists.url else lists.m3uUrl())
                    put("username", lists.username); put("password", lists.password)
                })
            }
            launchApp(portal.url).use { app ->
                settle(3000)
                show(app, "target/app.png")
                System.getProperty("app.click", "").split(';').filter { it.isNotBlank() }.forEachIndexed { i, step ->
                    // "Label=value" types into the field with that label, "@Name" presses the image so described,
                    // anything else is pressed.
                    when {
                        '=' in step -> rule.waitText(step.substringBefore('=')).performTextInput(step.substringAfter('='))
                        step.startsWith("@") -> {
                            waitFor { rule.onAllNodesWithContentDescription(step.drop(1)).fetchSemanticsNodes().isNotEmpty() }
                            rule.onAllNodesWithContentDescription(step.drop(1))[0].performClick()
                        }
                        else -> rule.waitText(step).performClick()
                    }
                    settle(3000)
                    show(app, "target/app-${i + 1}.png")
                }
            }
        } finally {
            portal.stop()
            lists.stop()
        }
    }

    private fun show(app: androidx.test.core.app.ActivityScenario<com.dravilor.tv.MainActivity>, path: String) {
        settle(500)
        rule.waitForIdle()
        // A fresh frame, so the picture shows what the text below says.
        app.onActivity { it.window.decorView.invalidate() }
        rule.mainClock.advanceTimeByFrame()
        settle(300)
        app.screenshot(File(path))
        println("== $path\n" + rule.texts().joinToString(" | "))
    }
}
