/*
 * Draws an icon button showing the back mark at 19 dp in the scheme's secondary color, and calls
 * onBack when tapped.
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
internal fun BackButton(onBack: () -> Unit, back: String, colors: ColorScheme) {
    // The back text is set as the content description so screen readers can announce the button.
    IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = back }) {
        MarkIcon(Mark.Back, Modifier.size(19.dp), colors.secondary)
    }
}
