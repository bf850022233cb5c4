/*
 * Lays out the inside of a row as an 18 dp mark icon, a 7 dp gap, then a centered label in the
 * theme's medium label style.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MarkIcon

@Composable
internal fun RowScope.HomeImportPillContent(mark: Mark, label: String) {
    // Tinting with LocalContentColor makes the icon take whatever content color the enclosing
    // container provides, the same color the Text picks up by default, so icon and label match.
    MarkIcon(mark = mark, modifier = Modifier.size(18.dp), tint = LocalContentColor.current)
    Spacer(Modifier.width(7.dp))
    Text(text = label, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
}
