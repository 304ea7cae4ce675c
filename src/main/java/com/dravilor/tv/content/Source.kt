package com.dravilor.tv.content

import com.dravilor.tv.portal.PlaylistSource
import java.net.URLDecoder

/**
 * Xtream entries with no username or password get empty strings here; only M3U-derived configs
 * require both to be non-empty.
 */
fun createSource(p: PlaylistSource): ContentSource {
    if (p.type == "xtream") {
        return XtreamSource(XtreamConfig(p.url, p.username ?: "", p.password ?: ""))
    }
    // M3U links that carry Xtream credentials try the Xtream API first and fall back to the playlist.
    val fromM3U = xtreamFromM3u(p.url)
    val m3u = M3uSource(p.url)
    return if (fromM3U != null) XtreamFirstSource(XtreamSource(fromM3U), m3u) else m3u
}

/**
 * The base is everything before "/get.php", e.g. ".../get.php?username=a&password=b" gives that
 * prefix. Returns null unless the query decodes and both credentials are present and non-empty
 * (a raw "%" falls back to the plain playlist). Pieces without "=" are
 * skipped, and a repeated key keeps its last value.
 */
fun xtreamFromM3u(url: String): XtreamConfig? {
    val match = Regex("^(https?://[^?#]+?)/get\\.php\\?([^#]*)", RegexOption.IGNORE_CASE)
        .find(url.trim()) ?: return null
    val params = runCatching { match.groupValues[2].split('&').mapNotNull { param ->
        val i = param.indexOf('=')
        if (i < 0) null else URLDecoder.decode(param.substring(0, i), "UTF-8") to
            URLDecoder.decode(param.substring(i + 1), "UTF-8")
    }.toMap() }.getOrNull() ?: return null
    val username = params["username"]
    val password = params["password"]
    return if (username.isNullOrEmpty() || password.isNullOrEmpty()) null
    else XtreamConfig(match.groupValues[1], username, password)
}
