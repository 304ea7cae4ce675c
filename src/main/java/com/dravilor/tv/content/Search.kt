/*
 * Normalizes text so that matching ignores accents and letter case.
 */
package com.dravilor.tv.content

import java.text.Normalizer

private val MARKS = "\\p{M}+".toRegex()
/**
 * Queries are split into tokens at runs of anything other than lowercase ASCII letters and digits.
 */
internal val SPLIT = "[^a-z0-9]+".toRegex()

/** NFKD-decompose, strip combining marks, lowercase. */
fun normalize(text: String): String =
    MARKS.replace(Normalizer.normalize(text, Normalizer.Form.NFKD), "").lowercase()
