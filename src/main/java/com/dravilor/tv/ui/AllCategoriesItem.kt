/*
 * Renders the full-width list row that clears the category filter, labelled with the shared
 * all-categories string.
 */
package com.dravilor.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dravilor.tv.Strings
import com.dravilor.tv.content.BrowseModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AllCategoriesItem(model: BrowseModel, scope: CoroutineScope) {
    // The flag passed to Focusable is true only while no category is picked. Clicking launches
    // pickAll, which calls pick(null), in the caller's scope.
    Focusable(Modifier.fillMaxWidth(), model.category == null, color = Color.Transparent, onClick = { scope.launch { model.pickAll() } }) {
        Text(Strings.allCategories, color = Color.White, fontSize = 16.sp)
    }
}
