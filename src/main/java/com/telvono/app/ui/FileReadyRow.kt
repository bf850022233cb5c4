/*
 * Draws one full-width row that confirms a profile is ready, with a file mark, a 12 dp gap and a
 * bold title. Only selected.fromQr is read: it picks the QR-ready string when true and the
 * file-ready string otherwise. It is declared on ColumnScope, so callers must place it inside a
 * Column.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvono.app.R
import com.telvono.app.core.SelectedProfile
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MarkIcon

@Composable
internal fun ColumnScope.FileReadyRow(colors: ColorScheme, selected: SelectedProfile) {
    // The 40 dp minimum keeps the row a steady height for a short title, while a larger font can
    // still make it taller.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MarkIcon(Mark.File, Modifier.size(20.dp), tint = colors.primary)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the title all the width left after the 20 dp icon and the spacer.
        Text(
            stringResource(if (selected.fromQr) R.string.qr_ready else R.string.file_ready),
            Modifier.weight(1f), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
