/*
 * Holds a season number together with its episodes, kept in list order.
 */
package com.dravilor.tv.content

data class Season(val number: Int, val episodes: List<Episode>)
