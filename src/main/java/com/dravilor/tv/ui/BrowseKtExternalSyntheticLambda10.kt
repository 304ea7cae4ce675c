package com.dravilor.tv.ui

import androidx.compose.runtime.Composer
import com.dravilor.tv.Store
import com.dravilor.tv.content.ContentSource
import com.dravilor.tv.player.ErrorReporter

// Recomposition callback that re-invokes the composable with its captured arguments
class BrowseKtExternalSyntheticLambda10(
    val text: String,
    val source: ContentSource,
    val store: Store,
    val value: Long,
    val reporter: ErrorReporter,
    val items: List<*>,
    val label: String,
    val callback: Function1<*, *>,
    val action: Function0<*>,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {

    /**
     * Passes every captured argument through unchanged, together with the composer doing the
     * recomposition and the given force value.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        browseLambda10(text, source, store, value, reporter, items, label, callback, action, changed, defaults, composer, force)
}
