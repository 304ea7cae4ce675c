package com.dravilor.tv.player

/**
 * Helpers puros para o audio e as legendas do player:
 * codigo de idioma, rotulo das faixas e escolha por idioma.
 */

private val ALIASES = mapOf(
    "por" to "pt", "portuguese" to "pt", "português" to "pt", "portugues" to "pt",
    "eng" to "en", "english" to "en",
    "spa" to "es", "spanish" to "es", "español" to "es",
    "fra" to "fr", "fre" to "fr", "french" to "fr",
    "ita" to "it", "italian" to "it",
    "deu" to "de", "ger" to "de", "german" to "de",
    "jpn" to "ja", "japanese" to "ja",
    "kor" to "ko", "korean" to "ko",
    "zho" to "zh", "chi" to "zh",
    "rus" to "ru",
    "und" to "", "mis" to "", "zxx" to "", // indefinido/sem conteudo: nao identifica idioma
)

/**
 * Keyed by langKey results. A key missing here is labelled by its uppercased raw code instead.
 */
private val NAMES = mapOf(
    "pt" to "Português", "en" to "Inglês", "es" to "Espanhol", "fr" to "Francês",
    "it" to "Italiano", "de" to "Alemão", "ja" to "Japonês", "ko" to "Coreano",
    "zh" to "Chinês", "ru" to "Russo",
)

/** Codigo de idioma canonico (ISO-639-1): "pt-BR" -> "pt", "por" -> "pt", "POR" -> "pt". */
fun langKey(code: String?): String {
    // Only the part before the first '-' or '_' counts, so "pt_BR" gives "pt". Null or blank gives
    // "".
    val base = (code ?: "").trim().lowercase().split('-', '_')[0]
    // Unlisted codes pass through lowercased, so "nld" stays "nld". und, mis and zxx map to "".
    return ALIASES[base] ?: base
}

/**
 * Rotulo da faixa: nome amigavel do idioma (ex.: "Português"), com o nome da faixa se acrescentar algo;
 * senao o nome, o proprio codigo em maiusculas ou "Faixa N".
 */
fun trackLabel(language: String?, name: String?, index: Int): String {
    val key = langKey(language)
    val lang = NAMES[key] ?: ""
    val extra = (name ?: "").trim()
    // So anexa o nome se for real e nao duplicar o idioma (ex.: langKey("English")=="en" -> descarta).
    val show = extra.isNotEmpty() && langKey(extra) != key && !extra.equals(lang, ignoreCase = true)
    return when {
        lang.isNotEmpty() && show -> "$lang \u00b7 $extra"
        lang.isNotEmpty() -> lang
        show -> extra
        // Uses the raw code, for example "nld-BE" gives "NLD-BE". "und" reduces to an empty key
        // and falls through to "Faixa N".
        language.isNullOrEmpty().not() && key.isNotEmpty() -> language!!.uppercase()
        else -> "Faixa ${index + 1}"
    }
}

/** Opcao cujo idioma bate [lang]; null se [lang] for vazio ou nao houver correspondencia. */
fun pickByLang(options: List<TrackOption>, lang: String): TrackOption? {
    // An empty lang means no preference, so tracks whose lang is "" are never picked.
    if (lang.isEmpty()) return null
    return options.firstOrNull { it.lang == lang }
}
