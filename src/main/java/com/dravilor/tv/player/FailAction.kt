/*
 * Lists the outcomes that nextAfterFailure chooses between after a playback failure.
 */
package com.dravilor.tv.player

enum class FailAction {
    USE_ALT,
    RECONNECT,
    GIVE_UP
}
