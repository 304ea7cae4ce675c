/*
 * Clears the category filter by passing null to the model's pick.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.BrowseModel

internal suspend fun BrowseModel.pickAll() {
    pick(null)
}
