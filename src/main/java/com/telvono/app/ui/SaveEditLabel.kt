/*
 * Picks the submit button's label: save while the editor is editing, or edit otherwise, matching
 * what the next submit press does.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telvono.app.R

@Composable
internal fun RowScope.SaveEditLabel(editor: SubscriptionLinkEditor) {
    Text(
        stringResource(
            if (editor.editing) R.string.subscription_link_save else R.string.subscription_link_edit,
        ),
    )
}
