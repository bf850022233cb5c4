/*
 * Draws an icon button with the settings mark at 20 dp in the onSurface color. Tapping it passes 2
 * to onTab.
 */
package com.telvono.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsTabButton(onTab: (Int) -> Unit, settings: String, colors: ColorScheme) {
    // The settings text becomes the content description read by accessibility services.
    IconButton(onClick = { onTab(2) }, modifier = Modifier.semantics { contentDescription = settings }) {
        MarkIcon(Mark.Settings, Modifier.size(20.dp), colors.onSurface)
    }
}
