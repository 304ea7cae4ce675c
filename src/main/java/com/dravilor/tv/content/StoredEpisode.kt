/*
 * Plain holder for one episode; logo, season and episode may be null.
 */
package com.dravilor.tv.content

class StoredEpisode(val name: String, val logo: String?, val url: String, val season: Int?, val episode: Int?, val order: Int)
