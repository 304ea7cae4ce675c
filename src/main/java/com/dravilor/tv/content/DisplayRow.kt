package com.dravilor.tv.content

/** Uma linha da lista de episódios. */
class DisplayRow(
    val rowIndex: Int,
    val season: Int,
    val number: Int,
    val title: String,
    /** Versão exibida nesta linha, se houver. */
    val version: Version?,
    val episode: Episode
)
