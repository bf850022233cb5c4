/*
 * Draws the cancel mark at 17 dp, tinted with onSurfaceVariant from whichever colour scheme the
 * caller passes in.
 */
package com.telvono.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MarkIcon

@Composable
internal fun SearchCancelIcon(colors: ColorScheme) {
    MarkIcon(Mark.Cancel, Modifier.size(17.dp), tint = colors.onSurfaceVariant)
}
