/*
 * Shared fixed colours, each a fully opaque ARGB value: surface shades first, then accent, text
 * and danger tones.
 */
package com.dravilor.tv.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val bg = Color(0xFF062B3D)
    val card = Color(0xFF0B3F4F)
    val control = Color(0xFF0F4F63)

    val accent = Color(0xFF0E7490)
    val foam = Color(0xFF2DD4BF)
    val text = Color(0xFFFBF6EC)
    val dim = Color(0xFFA9C7D1)
    val danger = Color(0xFFF26D5B)
}
