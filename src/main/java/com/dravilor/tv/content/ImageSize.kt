package com.dravilor.tv.content

/**
 * TMDB image size segments, as used in the `/t/p/<size>/...` path.
 * See [imageUrl].
 */
enum class ImageSize(val tmdb: String) {
    /**
     * Replaces the segment after /t/p/, e.g. /t/p/original/x.jpg becomes /t/p/w342/x.jpg.
     */
    POSTER("w342"),
    BACKDROP("w780"),
    LOGO("w185"),
}
