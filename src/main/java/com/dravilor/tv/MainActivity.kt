package com.dravilor.tv

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dravilor.tv.portal.PortalClient

internal class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))

        // A null ANDROID_ID becomes "", so Boot always gets a non-null string.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val store = PrefsStore(applicationContext)
        val portal = PortalClient("https://portal.example")
        val updater = Updater("https://portal.example")
        // Boot and the controller share one portal and store instance.
        val controller = AppController(
            initialBoot = Boot(
                portal = portal,
                store = store,
                androidId = androidId,
                currentVersion = "2.0.5",
            ),
            portal = portal,
            store = store,
            diagnostics = DeviceDiagnostics::collect,
            updateChecker = { updater.check("2.0.5") },
        )

        setContent { App(controller, updater) }
    }
}
