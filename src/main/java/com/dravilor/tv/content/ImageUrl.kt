package com.dravilor.tv.content

import java.net.URI
import java.net.URLEncoder

/** The host whose images are routed through the portal proxy. */
private const val TMDB = "image.tmdb.org"

/**
 * Routes a TMDB image through the portal's `/img` proxy at the requested
 * size. Other http(s) URLs are returned unchanged; blank, malformed or
 * non-http URLs give null.
 */
fun imageUrl(url: String?, size: ImageSize, portalUrl: String): String? {
    if (url.isNullOrBlank()) return null
    val uri = try {
        // Surrounding whitespace is trimmed; strings that fail to parse return null.
        URI(url.trim())
    } catch (e: Exception) {
        return null
    }
    if (uri.scheme != "http" && uri.scheme != "https") return null
    // Exact host match, so subdomains bypass the proxy.
    if (uri.host != TMDB) return uri.toString()
    // Only a leading /t/p/<size>/ is rewritten; any fragment is dropped.
    val path = (uri.rawPath ?: "")
        .replace(Regex("^/t/p/[^/]+/"), "/t/p/${size.tmdb}/")
    // The raw query is kept verbatim.
    val base = URI(uri.scheme, uri.rawAuthority, null, null, null).toString()
    val query = uri.rawQuery?.let { "?$it" } ?: ""
    val full = base + path + query
    // Encoding keeps the inner ? and & inside the u parameter.
    return "${portalUrl.trimEnd('/')}/img?u=${URLEncoder.encode(full, "UTF-8")}"
}
