/*
 * Draws the Q mark at 22 dp in the color scheme's secondary color.
 */
package com.telvono.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun QIcon(colors: ColorScheme) {
    MarkIcon(Mark.Q, Modifier.size(22.dp), colors.secondary)
}
