/*
 * Disposal result for a Compose DisposableEffect that shows the system bars again when the effect
 * leaves; a null controller does nothing.
 */
package com.dravilor.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsRestorer(private val controller: WindowInsetsControllerCompat?) :
    DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
