package com.dravilor.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.Section

@Composable
internal fun SectionLabel(label: String, model: BrowseModel, section: Section) {
    // Palette.text is used when the model's current section equals this section and Palette.dim
    // otherwise, so only the open section's label stands out.
    Text(label, color = if (model.section == section) Palette.text else Palette.dim, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}
