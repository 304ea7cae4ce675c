/*
 * Selects a category by passing only its id to the model's pick.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.Category

internal suspend fun BrowseModel.pickCategory(c: Category) {
    pick(c.id)
}
