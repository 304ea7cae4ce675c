/*
 * Declares a suspending call that returns the text fetched for a URL.
 */
package com.dravilor.tv.content

interface TextFetcher {
    suspend fun get(url: String): String
}
