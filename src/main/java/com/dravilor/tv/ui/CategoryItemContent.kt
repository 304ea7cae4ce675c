/*
 * Draws row i of a category list as a focusable one-line label, flagged to Focusable when c.id
 * equals model.category, with clicks handled by a CategoryPicker for that category.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.Category
import kotlinx.coroutines.CoroutineScope

internal class CategoryItemContent(private val items: List<Category>, private val model: BrowseModel, private val scope: CoroutineScope) {
    @Composable
    fun Item(i: Int) {
            val c = items[i]
            // Remembered on scope, model and category, so recomposition keeps the same
            // CategoryPicker until one of them changes.
            Focusable(Modifier.fillMaxWidth(), model.category == c.id, color = Color.Transparent, onClick = remember(scope, model, c) { CategoryPicker(scope, model, c) }) { Text(categoryLabel(c), color = Palette.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}
