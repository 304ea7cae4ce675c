package com.dravilor.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Now/Next info banner. The EPG is fetched 400ms after the EPG id changes;
 * a failed fetch leaves the list empty.
 */
@Composable
private fun LiveInfo(
    name: String,
    number: Int,
    epgId: String?,
    epg: suspend (String) -> List<com.dravilor.tv.content.EpgEntry>,
    modifier: Modifier
) {
    // Keyed on epgId so the previous channel's entries vanish on the first recomposition, not
    // after the delay.
    var entries by remember(epgId) {
        mutableStateOf<List<com.dravilor.tv.content.EpgEntry>>(emptyList())
    }
    LaunchedEffect(epgId) {
        entries = emptyList()
        // With no EPG id the banner shows only the number and name.
        val id = epgId ?: return@LaunchedEffect
        // Changing epgId cancels the pending effect, so fast zapping only fetches for an id that
        // stays put for 400ms.
        delay(400)
        // Any failure leaves the list empty, which hides both programme rows.
        entries = runCatching { epg(id) }.getOrElse { emptyList() }
    }
    // The clock is read during composition, so Now/Next only advances when something recomposes
    // the banner.
    val nn = com.dravilor.tv.content.nowNext(entries, System.currentTimeMillis())
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(24.dp)
            .background(Color(0xCC000000), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "$number  $name",
            color = Color.White,
            fontSize = 22.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Rows are omitted when nowNext finds no entry.
        nn.now?.let { e ->
            Text(
                text = "Agora  " +
                    "${com.dravilor.tv.content.hhmm(e.start)}–" +
                    "${com.dravilor.tv.content.hhmm(e.end)}  ${e.title}",
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        nn.next?.let { e ->
            Text(
                text = "A seguir  " +
                    "${com.dravilor.tv.content.hhmm(e.start)}  ${e.title}",
                color = Palette.dim,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
