/*
 * Serializable wrapper that holds a generic list under the data key.
 */
package com.dravilor.tv.portal

import kotlinx.serialization.Serializable

/**
 * A missing data key decodes to an empty list.
 */
@Serializable
data class DataList<T>(
    val data: List<T> = emptyList()
)
