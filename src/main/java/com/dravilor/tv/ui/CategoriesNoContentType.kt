/*
 * A content-type function that returns null for every category, the same as giving none.
 */
package com.dravilor.tv.ui

import com.dravilor.tv.content.Category

object CategoriesNoContentType : (Category) -> Any? {
    override fun invoke(it: Category) = null
}
