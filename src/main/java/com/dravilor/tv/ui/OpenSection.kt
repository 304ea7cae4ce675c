/*
 * Suspending shorthand that hands the given section straight to the model's open.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.BrowseModel
import com.dravilor.tv.content.Section

internal suspend fun BrowseModel.openSection(s: Section) {
    open(s)
}
