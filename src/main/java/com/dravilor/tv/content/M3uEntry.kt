/*
 * Data class whose seriesName, season and episode default to null, so callers may omit them.
 */
package com.dravilor.tv.content

data class M3uEntry(
    val kind: EntryKind,
    val name: String,
    val logo: String?,
    val group: String,
    val epgId: String?,
    val url: String,
    val seriesName: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
)
