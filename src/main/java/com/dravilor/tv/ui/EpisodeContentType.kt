package com.dravilor.tv.ui

class EpisodeContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // The item is only looked up; no content type is set.
        items[i]
        // Every position gets the same null content type.
        return null
    }
}
