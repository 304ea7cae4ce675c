package com.dravilor.tv.content

/** Tipo do item: ao vivo, VOD ou episódio de série. */
enum class EntryKind { LIVE, VOD, EPISODE }
