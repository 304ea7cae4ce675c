/*
 * Shows a category's name as one line of white 16sp text. Overflow is cut with an ellipsis, so
 * long names never wrap onto a second line.
 */
package com.dravilor.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.dravilor.tv.content.Category

@Composable
internal fun CategoryName(c: Category) {
    Text(c.name, color = Color.White, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
}
