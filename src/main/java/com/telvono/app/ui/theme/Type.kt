/*
 * Builds the Material 3 Typography from one Manrope family. A private helper turns integer sizes
 * into sp text styles, and TelvonoTheme passes the result to MaterialTheme.
 */
package com.telvono.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telvono.app.R

/** Manrope in four weights. */
private val family = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold)
)

/** Style in the shared family; size, line height and tracking are in sp. */
private fun text(
    size: Int,
    line: Int,
    weight: FontWeight,
    tracking: Double = 0.0
) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = family,
    letterSpacing = tracking.sp,
    lineHeight = line.sp
)

/**
 * Roles left unset here, such as displayMedium or headlineSmall, keep Typography's defaults rather
 * than this family. Negative tracking tightens the large styles: displayLarge at 48sp gets -2sp
 * letter spacing, while styles without a tracking argument get 0sp.
 */
val Typography = Typography(
    displayLarge = text(48, 54, FontWeight.SemiBold, -2.0),
    headlineLarge = text(34, 42, FontWeight.Bold, -0.7),
    headlineMedium = text(30, 38, FontWeight.Bold, -0.6),
    titleLarge = text(22, 28, FontWeight.SemiBold, -0.5),
    titleMedium = text(17, 23, FontWeight.SemiBold, -0.25),
    titleSmall = text(14, 20, FontWeight.SemiBold),
    bodyLarge = text(16, 23, FontWeight.Normal),
    bodyMedium = text(14, 20, FontWeight.Normal),
    bodySmall = text(13, 18, FontWeight.Normal),
    labelLarge = text(15, 21, FontWeight.SemiBold),
    labelMedium = text(13, 18, FontWeight.SemiBold),
    labelSmall = text(12, 16, FontWeight.Medium, 0.1)
)
