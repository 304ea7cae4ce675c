package com.dravilor.tv

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The portal offers a new version; the box downloads it and hands it to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : StandIns() {
    @get:Rule val rule = appRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 300,000 bytes of a repeating pattern, for example byte 1 is 31 and byte 9 is 279 % 251 = 28,
     * so the byte compare below catches truncation or reordering.
     */
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }

    /**
     * Sets what the package manager answers for `canRequestPackageInstalls`, which decides whether
     * `install` hands over the file or opens the settings screen.
     */
    private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun offeredUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        allowInstalls(true)
        portal.update = "2.1.0" to apk
        launchApp(portal.url).use {
            rule.waitText("Nova versão disponível")
            rule.waitText("Atualizar agora").performClick()
            // The intent appears only once the download finishes, so the test polls before taking
            // it.
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The file is handed over as a content URI from the app's file provider, named after
            // the offered version.
            assertEquals("content://com.dravilor.tv.fileprovider/updates/dravilor-2.1.0.apk", intent.data.toString())
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertArrayEquals(apk, File(app.cacheDir, "updates/dravilor-2.1.0.apk").readBytes())
            rule.waitText("Depois").performClick()
            waitFor { !rule.has("Nova versão disponível") }
        }
    }

    @Test
    fun failedDownloadShowsAMessageAndThePopupStays() {
        allowInstalls(true)
        portal.update = "2.1.0" to apk
        launchApp(portal.url).use {
            rule.waitText("Nova versão disponível")
            portal.update = null
            rule.waitText("Atualizar agora").performClick()
            rule.waitText("O servidor respondeu com erro 404.")
            rule.waitText("Nova versão disponível")
            // A failed download starts no activity at all.
            assertNull(shadowOf(app).peekNextStartedActivity())
        }
    }

    @Test
    fun noPopupWithoutAnOfferOrForTheRunningVersion() {
        // An offer equal to the version the app checks with is answered with `available` false, so
        // no popup appears.
        portal.update = "2.0.5" to apk
        launchApp(portal.url).use {
            rule.waitText("Vamos configurar seu aparelho")
            settle(1000)
            assertFalse(rule.has("Nova versão disponível"))
        }
    }

    @Test
    fun updaterChecksAndRefuses() = pump {
        val updater = Updater(portal.url)
        assertNull(updater.check("2.0.5"))
        portal.update = "2.1.0" to apk
        val info = updater.check("2.0.5")!!
        assertEquals(apk.size.toLong(), info.size)
        assertNull(updater.check("2.1.0"))

        // Not allowed to install yet: the system screen that allows it opens.
        allowInstalls(false)
        // Without install permission, `install` returns `Strings.updateAllow` and opens the system
        // screen for unknown app sources.
        assertEquals(Strings.updateAllow, updater.install(app, info) {})
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        allowInstalls(true)
        // 64 hex zeros has the length of a SHA-256 digest but does not match the file, so the hash
        // check refuses it.
        assertEquals("O arquivo baixado não confere. Tente de novo.", updater.install(app, info.copy(sha256 = "00".repeat(32))) {})
        // A size of 10 against 300,000 downloaded bytes gives the incomplete message.
        assertEquals("O arquivo baixado veio incompleto. Tente de novo.", updater.install(app, info.copy(size = 10)) {})
        assertEquals("O servidor respondeu com erro 404.", updater.install(app, info.copy(url = "/files/nada.apk")) {})
    }
}
