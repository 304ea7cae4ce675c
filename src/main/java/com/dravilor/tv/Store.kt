package com.dravilor.tv

/** Onde o app guarda dados locais. */
interface Store {
    /**
     * Null means nothing is stored; Messages.seen treats it as empty.
     */
    fun get(key: String): String?
    fun set(key: String, value: String)
}
