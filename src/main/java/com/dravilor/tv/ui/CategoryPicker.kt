/*
 * Builds a click handler that launches pickCategory for the given category in scope, so the
 * suspend call never runs inline.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CategoryPicker(scope: CoroutineScope, model: BrowseModel, category: Category): () -> Unit = { scope.launch { model.pickCategory(category) } }
