package com.dravilor.tv.content

/**
 * Parser M3U em stream: alimentado por [push] com blocos de texto, entrega cada entrada via [onEntry].
 * Só a linha `#EXTINF` pendente é retida entre linhas. Aceita quebras de linha CR / LF / CRLF;
 * a linha parcial na fronteira do bloco é reassemblada via [rest].
 */
class M3uParser(private val onEntry: (M3uEntry) -> Unit) {
    private var rest = ""
    private var extinf: String? = null

    fun push(chunk: String) {
        val parts = (rest + chunk).split(NEWLINE)
        // The last piece may be unfinished, so it waits for the next chunk; a split CRLF only adds
        // an empty line.
        rest = parts.last()
        for (i in 0 until parts.size - 1) line(parts[i])
    }

    fun end() {
        if (rest.isNotEmpty()) line(rest)
        rest = ""
    }

    private fun line(raw: String) {
        val l = raw.removePrefix("\uFEFF").trim()
        when {
            l.isEmpty() -> return
            l.startsWith("#EXTINF") -> extinf = l
            l.contains(URL_LINE) -> {
                // A URL without a pending header is dropped; clearing the header pairs each header
                // with one URL.
                extinf?.let { onEntry(parseEntry(it, l)) }
                extinf = null
            }
            l.startsWith("#") -> Unit
            // Stray text lines are joined onto the pending header.
            extinf != null -> extinf = "$extinf $l"
        }
    }
}
