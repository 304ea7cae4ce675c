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
 * Mirrors the literal 20 in ErrorReporter.report; change them together.
 */
private const val MAX_PER_SESSION = 20
/**
 * 600_000 ms is 10 minutes, the same window ErrorReporter uses.
 */
private const val REPEAT_MS = 600_000L
