/*
 * Draws a shortcut's mark at a fixed 32 dp, which sits inside the 64 dp buttons the tray creates.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MarkIcon

/** Shortcut row icon. */
@Composable
internal fun HomeShortcutIcon(mark: Mark) {
    MarkIcon(mark = mark, modifier = Modifier.size(32.dp))
}
