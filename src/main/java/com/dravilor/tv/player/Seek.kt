package com.dravilor.tv.player

const val SEEK_STEP_SHORT = 10 // s: passo enquanto o acumulado é < 2 min
const val SEEK_STEP_LONG = 60  // s: passo a partir de 2 min acumulados
const val SEEK_LONG_AFTER = 120 // s acumulados a partir dos quais usa o passo longo

/** Rótulo de uma quantidade de segundos ("5 s", "1 min 30 s"). */
fun seekLabel(amount: Int): String {
    // 45 gives "45 s", 90 gives "1 min 30 s", and 120 gives "2 min".
    if (amount < 60) return "$amount s"
    val m = amount / 60
    val s = amount % 60
    return if (s == 0) "$m min" else "$m min $s s"
}

/** Tempo do seek/posição (ms) formatado: m:ss, ou h:mm:ss quando passa de 1 h. */
fun clock(ms: Long): String {
    // Negative positions clamp to zero and milliseconds are truncated. For example, 3_725_000
    // gives "1:02:05".
    val sec = (ms.coerceAtLeast(0) / 1000).toInt()
    val h = sec / 3600
    val m = sec % 3600 / 60
    val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Passo (s) adaptativo do seek do player: 10 s até 2 min acumulados, 60 s depois. */
fun seekStep(accumulated: Int): Int = if (accumulated >= SEEK_LONG_AFTER) SEEK_STEP_LONG else SEEK_STEP_SHORT
