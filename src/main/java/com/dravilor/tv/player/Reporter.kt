package com.dravilor.tv.player

/** Host (em minúsculas) de uma url com scheme, sem caminho/credencial; null se não houver. */
fun hostOf(url: String?): String? =
    Regex("""^[a-z][a-z0-9+.-]*://(?:[^@/?#]*@)?([^:/?#]+)""", RegexOption.IGNORE_CASE)
        .find(url.orEmpty())?.groupValues?.get(1)?.lowercase()

/** Troca cada URL do texto pelo seu host entre colchetes (ou "[url]") e corta em 300 caracteres. */
fun scrub(text: String): String = Regex(
    """\b[a-z][a-z0-9+.-]*://\S+""",
    RegexOption.IGNORE_CASE,
).replace(text) { match -> "[${hostOf(match.value) ?: "url"}]" }.take(300)

/**
 * The most reports ErrorReporter.report sends in one session.
 */
const val MAX_PER_SESSION = 20
/**
 * 600_000 ms is 10 minutes, the window in which ErrorReporter drops a repeated report.
 */
const val REPEAT_MS = 600_000L
