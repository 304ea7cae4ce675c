/*
 * Data class with value equality: streamUrl is required, while streamUrlAlt may be null.
 */
package com.dravilor.tv.content

data class LiveItem(
    val id: String,
    val name: String,
    val logo: String?,
    val categoryId: String?,
    val epgId: String?,
    val streamUrl: String,
    val streamUrlAlt: String?,
)
