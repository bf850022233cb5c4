/*
 * Shows the label for the secondary button: cancel while the editor is editing, or close the
 * picker when it is not.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telvono.app.R

@Composable
internal fun RowScope.CancelCloseLabel(editor: SubscriptionLinkEditor) {
    Text(
        stringResource(
            if (editor.editing) R.string.cancel else R.string.close_picker,
        ),
    )
}
