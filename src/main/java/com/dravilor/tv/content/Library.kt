package com.dravilor.tv.content

/** Bundles the user's library state. */
class Library(
    val favorites: Favorites,
    val progress: Progress,
    val parental: Parental,
)
