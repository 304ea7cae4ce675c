package com.dravilor.tv.player

import com.dravilor.tv.portal.LogContext

/**
 * Envia erros por [send], no máximo 20 por sessão, descartando o mesmo erro
 * repetido em menos de 10 min.
 */
class ErrorReporter(
    private val send: (type: String, detail: String, context: LogContext) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var sent = 0
    private val last = HashMap<String, Long>()

    fun report(type: String, message: String, context: LogContext = LogContext()) {
        // Only reports actually sent count toward the cap. Duplicates dropped below do not.
        if (sent >= MAX_PER_SESSION) return
        val detail = scrub(message)
        // Uses the scrubbed detail, so messages differing only in URL path or query collapse into
        // one key.
        val key = "$type|${detail}|${context.host}|${context.code}"
        val t = now()
        val seen = last[key]
        if (seen != null && t - seen < REPEAT_MS) return
        last[key] = t
        sent++
        send(type, detail, context)
    }
}
