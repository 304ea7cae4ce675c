package com.dravilor.tv.content

/**
 * Lazily creates and remembers one value per section and category.
 */
class ListMemory<T>(private val create: () -> T) {
    private val entries = HashMap<String, T>()

    /**
     * A null category and an empty one share the same entry.
     */
    fun at(section: Section, category: String?): T =
        entries.getOrPut("${section.name}:${category ?: ""}", create)

    fun clear() = entries.clear()
}
