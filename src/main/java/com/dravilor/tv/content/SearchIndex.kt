package com.dravilor.tv.content

/** AND substring search over precomputed strings. */
class SearchIndex<T>(private val list: List<T>, name: (T) -> String) {
    /**
     * Names are normalized once here, index-aligned with list; later changes to an item's name are
     * not reflected.
     */
    private val names: Array<String> = Array(list.size) { normalize(name(list[it])) }

    fun search(query: String, limit: Int = 500): List<T> {
        // A query that starts with a separator yields a leading empty token, which is dropped.
        val tokens = normalize(query).split(SPLIT).filter { it.isNotEmpty() }
        // A query with only separators returns nothing, unlike refine's whole-list shortcut.
        if (tokens.isEmpty()) return emptyList()
        val out = ArrayList<T>()
        for (i in names.indices) {
            if (out.size >= limit) break
            // Tokens may overlap or appear in any order: "an man" matches "man".
            if (tokens.all { names[i].contains(it) }) out.add(list[i])
        }
        return out
    }

    /** Queries shorter than 2 characters (after trimming) return the whole list. */
    fun refine(query: String, limit: Int = 500): List<T> =
        if (query.trim().length < 2) list else search(query, limit)
}
