/*
 * Holds fixed accent colors and lists of gradient stops in one object. Paper takes its tertiary
 * color from connectedInk, so changing that value also changes every tertiary element of the
 * theme.
 */
package com.telvono.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Accent colors and gradient stops. */
object Lavender {
    val Gear = Color(0xFF16151D)
    val powerInk = Color(0xFF10132B)
    val connectedInk = Color(0xFF00754F)
    val off = Color(0xFFFF5269)
    val connecting = Color(0xFF7136DF)
    val limited = Color(0xFF94591F)
    val limitedDark = Color(0xFFFFC583)
    val orbitViolet = Color(0xFF823DFB)
    val orbitBlue = Color(0xFF4568FA)
    val orbitAzure = Color(0xFF09A9EF)
    val idleRim = listOf(Color(0xFFECE9FF), Color(0xFFCAC3F6), Color(0xFFA99AE0))
    /**
     * Stop counts differ: idleRim has three, while connectingRim and connectedRim have four each,
     * so they do not line up stop by stop.
     */
    val connectingRim = listOf(Color(0xFFDFCFFF), Color(0xFFE9DEFF), Color(0xFFB397F1), Color(0xFF9774E3))
    val connectedRim = listOf(Color(0xFFA8EFD3), Color(0xFFD4F8E9), Color(0xFF41CDA1), Color(0xFF0E976B))
    val idleFace = listOf(Color.White, Color(0xFFFAF9FF), Color(0xFFEBE8FA))
    val connectedFace = listOf(Color.White, Color(0xFFF2FDF8), Color(0xFFD8F6E9))
    /** The connected switch's rim in the light scheme. */
    val fingerprint = Color(0xFF41CDA1)
}
