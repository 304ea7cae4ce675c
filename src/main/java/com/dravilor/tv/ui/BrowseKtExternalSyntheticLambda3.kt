package com.dravilor.tv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposition callback that re-invokes Focusable with its captured arguments
class BrowseKtExternalSyntheticLambda3(
    val modifier: Modifier,
    val selected: Boolean,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val color: Long,
    val padding: PaddingValues,
    val onClick: Function0<*>,
    val content: Function2<*, *, *>,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {

    /**
     * Passes every captured argument through unchanged, together with the composer doing the
     * recomposition and the given force value.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        browseLambda3(modifier, selected, firstAction, secondAction, color, padding, onClick, content, changed, defaults, composer, force)
}
