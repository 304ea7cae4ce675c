package com.dravilor.tv.content

import com.dravilor.tv.Store
import java.security.MessageDigest

/**
 * Controle parental: protege conteúdo por um PIN de 4 dígitos.
 *
 * O estado é salvo em [Store]: o PIN guardado é o hash, nunca o dígito.
 *
 * Nada aqui é criptografia de verdade contra o dono do aparelho: o hash só impede a leitura
 * casual do PIN.
 */
class Parental(private val store: Store) {

    fun hasPin(): Boolean = hash() != null

    /** Validado nesta "sessão" de uso do app; fechar o app bloqueia de novo. */
    val isUnlocked: Boolean get() = unlocked && hasPin()

    fun setPin(pin: String) {
        store.set(KEY, hashPin(pin))
    }

    fun unlock(pin: String): Boolean {
        // A wrong PIN also clears an earlier unlock.
        unlocked = check(pin)
        return unlocked
    }

    fun lock() {
        unlocked = false
    }

    fun check(pin: String): Boolean {
        // With no PIN stored, every check fails.
        val h = hash() ?: return false
        return h == hashPin(pin)
    }

    companion object {
        private const val KEY = "dravilor.parental"
        const val PIN_LENGTH = 4

        /**
         * Kept in the companion, so every Parental instance shares it until resetSession or the
         * process ends.
         */
        @Volatile private var unlocked = false

        /** Limpa a sessão validada. */
        fun resetSession() {
            unlocked = false
        }
    }

    private fun hash(): String? = store.get(KEY)
}

/**
 * Word edges are any non-alphanumeric char, so "Filmes XXX" matches but "adulterio" does not.
 */
private val ADULT = Regex(
    "(^|[^a-z0-9])(adult[oa]?s?|xxx+|\\+ ?18|18 ?\\+|er[oó]tic[oa]?s?|porn[oô]?s?|sexy|playboy|hentai)([^a-z0-9]|$)",
    RegexOption.IGNORE_CASE,
)

/**
 * Heurística sobre o nome da categoria informado pelo provedor. Não é conteúdo: é rótulo. Cobre
 * termos adultos em pt-BR e inglês (adulto, erótico, xxx, porn, hentai, +18), com bordas de palavra.
 */
fun isAdultCategory(name: String): Boolean = ADULT.containsMatchIn(name)

// Normaliza o texto em palavras separadas por um espaço, com espaço nas pontas, para que a busca
// de um termo só case palavras inteiras.
private fun words(text: String): String =
    " " + Regex("[^a-z0-9+]+").replace(normalize(text), " ").trim() + " "

/** Casa nomes adultos pela heurística padrão ou por algum dos termos extras, palavra a palavra. */
fun adultMatcher(extraTerms: List<String> = emptyList()): (String) -> Boolean {
    // Terms left blank after normalizing are dropped.
    val terms = extraTerms.map(::words).filter { it.isNotBlank() }
    return { name ->
        ADULT.containsMatchIn(name) ||
            (terms.isNotEmpty() && words(name).let { w -> terms.any { w.contains(it) } })
    }
}

internal fun hashPin(pin: String): String {
    // The fixed prefix makes the same PIN always give the same 64-char lowercase hex hash.
    val digest = MessageDigest.getInstance("SHA-256").digest("wavehub-parental:$pin".toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}
