package com.dravilor.tv.content

import com.dravilor.tv.Store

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
