package com.dravilor.tv.content

/**
 * Caps and threshold as integer constants; isFinished below does not use them.
 */
private const val MAX_POSITIONS = 200
private const val MAX_RECENT = 30
private const val MIN_RESUME_S = 30

/** Finished once the remaining time is below 60 s or 5% of the duration, whichever is smaller. */
fun isFinished(t: Long, d: Long): Boolean =
    d - t < minOf(60.0, d * 0.05)
