/*
 * Holds neutral colors and two dp sizes; Paper draws its background, surface, ink, secondary text
 * and outline variant from here.
 */
package com.telvono.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Neutral surfaces, ink and layout metrics. */
object Porcelain {
    val Base = Color(0xFFF3EFF9)
    val Highlight = Color(0xFFFFFDFF)
    val Ink = Color(0xFF21192C)
    val Titanium = listOf(Color(0xFF443554), Color(0xFF352A48), Color(0xFF292235))
    val ButtonFace = listOf(Color.White, Color(0xFFFAF8FE), Color(0xFFF2EBFA))
    val Secondary = Color(0xFF4B4158)
    val Separator = Color(0xFF9386A5)
    val Green = Color(0xFF00885D)

    /**
     * These are dp values, so they scale with screen density.
     */
    val Gutter = 16.dp
    val contentWidth = 440.dp
}
