/*
 * Adds three actions to the caller's Column: paste, QR scan and file pick, with a divider between
 * each pair and one shared enabled flag. Each tap goes to the matching callback, so this
 * composable keeps no state of its own. Only the file row reads draft, and its label changes while
 * draft.reading is true.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvono.app.R
import com.telvono.app.ui.components.Mark

@Composable
internal fun ColumnScope.LinkActionsColumn(
    enabled: Boolean,
    pasteFromClipboard: () -> Unit,
    scanQr: () -> Unit,
    draft: LinkDraft,
    chooseDocument: (String) -> Unit
) {
    ReferenceActionRow(
        stringResource(R.string.add_paste), null, Mark.Paste,
        enabled = enabled, showDivider = true, highlighted = false, onClick = pasteFromClipboard
    )
    ReferenceDivider(Modifier.padding(horizontal = 14.dp))
    ReferenceActionRow(
        stringResource(R.string.qr_scan), null, Mark.Qr,
        enabled = enabled, showDivider = true, onClick = scanQr
    )
    ReferenceDivider(Modifier.padding(horizontal = 14.dp))
    ReferenceActionRow(
        stringResource(
            if (draft.reading) R.string.read_file else R.string.add_file
        ),
        null, Mark.File, enabled = enabled, showDivider = true,
        onClick = { chooseDocument("*/*") }
    )
}
