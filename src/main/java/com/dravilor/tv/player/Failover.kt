/*
 * Chooses a recovery action after a failed play, and holds the start timeouts.
 */
package com.dravilor.tv.player

const val LIVE_START_TIMEOUT_MS = 10_000L
const val VOD_START_TIMEOUT_MS = 30_000L
const val MAX_RECONNECTS = 2

fun nextAfterFailure(live: Boolean, usingAlt: Boolean, hasAlt: Boolean, reconnects: Int): FailAction = when {
    // Live content tries the alternate before any reconnect, and non-live content always gives up.
    live && !usingAlt && hasAlt -> FailAction.USE_ALT
    live && reconnects < MAX_RECONNECTS -> FailAction.RECONNECT
    else -> FailAction.GIVE_UP
}
