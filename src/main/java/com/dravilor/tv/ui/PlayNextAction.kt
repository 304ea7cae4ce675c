/*
 * Wraps playNext and the state it reads and writes as a zero-argument function object, so the same
 * step can be passed wherever a () -> Unit callback is expected.
 */
package com.dravilor.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dravilor.tv.content.PlayItem

internal class PlayNextAction(private val items: List<PlayItem>,
        private val upNext: MutableState<Int?>,
        private val index: MutableIntState,
        private val useAlt: MutableState<Boolean>,
        private val retries: MutableIntState) : () -> Unit {
    override fun invoke() = playNext(items, upNext, index, useAlt, retries)
}
