/*
 * Suspending shorthand that opens Section.Settings through the model's open.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.Section

internal suspend fun BrowseModel.openSettings() {
    open(Section.Settings)
}
