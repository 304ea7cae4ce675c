/*
 * Shows the pending seek as a large white label on a translucent rounded backdrop, with the arrow
 * direction taken from the sign of seekAmount.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dravilor.tv.player.seekLabel

import kotlin.math.abs

@Composable
internal fun SeekLabel(seekAmount: MutableIntState) {
    // A zero amount shows the rewind arrows; seekLabel gets the absolute value, so -30 gives ◀◀
    // followed by seekLabel(30).
    Text(
        (if (seekAmount.intValue > 0) "▶▶ " else "◀◀ ") + seekLabel(abs(seekAmount.intValue)),
        color = Color.White, fontSize = 32.sp,
        modifier = Modifier.background(Color(0x99000000), RoundedCornerShape(10.dp)).padding(16.dp)
    )
}
