/*
 * Holds a channel for drawing its ChannelLogo at full size; LiveListItem uses it as tile content.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dravilor.tv.content.GridItem

internal class LiveLogoContent(private val item: GridItem) {
    @Composable
    fun Content() {
            ChannelLogo(item, Modifier.fillMaxSize())
    }
}
