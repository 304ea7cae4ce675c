/*
 * Shows an autofocused primary retry button, which bumps the attempt counter and zeroes retries,
 * next to a back button.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private fun RowScope.RetryButtons(onBack: () -> Unit, attempt: MutableIntState, retries: MutableIntState) {
    AppButton("Tentar de novo", { attempt.intValue++; retries.intValue = 0 }, primary = true, autofocus = true)
    AppButton("Voltar", onBack)
}
