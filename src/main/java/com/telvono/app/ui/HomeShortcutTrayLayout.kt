/*
 * Places the home shortcuts in a horizontally centered flow row and decides from the available
 * width how many go on each row, leaving the buttons themselves to HomeShortcutButtons.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvono.app.ui.components.Mark

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoxWithConstraintsScope.HomeShortcutTrayLayout(
    shortcuts: List<Pair<Mark, String>>,
    onShortcut: (Mark) -> Unit,
) {
    // The same buttonSize feeds both the fit calculation and the buttons, so changing it here
    // keeps the two in step.
    val buttonSize = 64.dp
    val gap = 8.dp
    // Width of a single row, for example 4 shortcuts give 4 × 64 + 3 × 8 = 280 dp.
    val fullWidth = buttonSize * shortcuts.size + gap * (shortcuts.size - 1)
    // maxWidth is the BoxWithConstraints limit, so with four shortcuts 280 dp or more keeps them
    // on one row, while 240 dp wraps them into two rows of two.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        // All shortcuts on one row when they fit, otherwise two per row
        maxItemsInEachRow = if (maxWidth >= fullWidth) shortcuts.size else 2,
    ) {
        HomeShortcutButtons(
            shortcuts = shortcuts,
            onShortcut = onShortcut,
            buttonSize = buttonSize,
        )
    }
}
