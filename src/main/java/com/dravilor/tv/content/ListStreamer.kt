package com.dravilor.tv.content

/**
 * Per-platform source of a playlist's text, delivered in chunks.
 */
interface ListStreamer {
    /**
     * Suspends while text arrives through onChunk and byte counts through onProgress.
     */
    suspend fun stream(
        url: String,
        maxBytes: Long,
        onProgress: (loaded: Long) -> Unit,
        onChunk: (String) -> Unit,
    )
}
