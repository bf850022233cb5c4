package com.telvono.app.ui.theme

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Light color scheme used by the app theme. */
val Paper = lightColorScheme(
    primary = Color(0xFF58378F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEBE0FB),
    onPrimaryContainer = Color(0xFF352054),
    inversePrimary = Color(0xFFDFCDFF),
    secondary = Color(0xFF4E3279),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEFE7FA),
    onSecondaryContainer = Color(0xFF46276E),
    tertiary = Lavender.connectedInk,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD8F6E9),
    onTertiaryContainer = Color(0xFF095238),
    background = Porcelain.Base,
    onBackground = Porcelain.Ink,
    surface = Porcelain.Highlight,
    onSurface = Porcelain.Ink,
    surfaceVariant = Color(0xFFEDE6F6),
    onSurfaceVariant = Porcelain.Secondary,
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFF2C233C),
    inverseOnSurface = Porcelain.Highlight,
    error = Color(0xFFAC2C49),
    onError = Color.White,
    errorContainer = Color(0xFFFBE6EC),
    onErrorContainer = Color(0xFF6E2134),
    outline = Color(0xFF736780),
    outlineVariant = Porcelain.Separator,
    surfaceContainer = Color(0xFFF4EFF9),
    surfaceContainerHigh = Color(0xFFF0E9F7),
    surfaceContainerHighest = Color(0xFFE8DEF2),
    surfaceContainerLow = Color(0xFFFCFAFF),
)
