/*
 * Emits one square tonal icon button per shortcut into the caller's flow row, in list order, and
 * each button reports its own mark through onShortcut when tapped. The label is never drawn; it
 * only becomes the button's accessibility description, while the visible content comes from
 * HomeShortcutIcon.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.telvono.app.ui.components.Mark

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.HomeShortcutButtons(
    shortcuts: List<Pair<Mark, String>>,
    onShortcut: (Mark) -> Unit,
    buttonSize: Dp,
) {
    // An empty list emits no buttons, and duplicate marks give separate buttons that report the
    // same mark.
    shortcuts.forEach { (mark, label) ->
        FilledTonalIconButton(
            onClick = { onShortcut(mark) },
            modifier = Modifier
                .size(buttonSize)
                .semantics { contentDescription = label },
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
        ) {
            HomeShortcutIcon(mark)
        }
    }
}
