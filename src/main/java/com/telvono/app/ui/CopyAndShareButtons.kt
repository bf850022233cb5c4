/*
 * Shows copy and share buttons for the current subscription link and reports failures through the
 * editor's errorId. A copy puts the link on the system clipboard and sets the shared copied flag,
 * which is passed to CopyLabel. A share opens a chooser for a plain-text send intent. Both
 * handlers clear errorId first, so an earlier error does not linger after a retry.
 */
package com.telvono.app.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telvono.app.R

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.CopyAndShareButtons(
    editor: SubscriptionLinkEditor,
    context: Context,
    title: String,
    current: String,
    copied: MutableState<Boolean>,
) {
    // The remember keys rebuild this lambda whenever the link, title, editor or flag changes, so a
    // click never copies an outdated value.
    val copy = remember(editor, context, title, current, copied) {
        {
            editor.errorId = null
            try {
                val clip = context.getSystemService(ClipboardManager::class.java)
                val clipData = ClipData.newPlainText(title, current).apply {
                    // Mark the link as sensitive so it is hidden in clipboard previews
                    description.extras = PersistableBundle().apply {
                        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                    }
                }
                // getSystemService can return null; in that case nothing is copied, copied stays
                // unchanged and the copy error is shown.
                if (clip != null) {
                    clip.setPrimaryClip(clipData)
                    copied.value = true
                } else {
                    editor.errorId = R.string.subscription_link_copy_error
                }
            } catch (_: SecurityException) {
                editor.errorId = R.string.subscription_link_copy_error
            }
        }
    }
    val share = remember(editor, current, context, title) {
        {
            shareLink(editor, current, context, title)
        }
    }

    OutlinedButton(
        onClick = copy,
    ) {
        CopyLabel(copied)
    }
    OutlinedButton(
        onClick = share,
    ) {
        androidx.compose.material3.Text(stringResource(R.string.subscription_link_share))
    }
}

/**
 * Builds a plain-text send intent and shows it in a chooser titled with title. If no handler is
 * found or the launch is denied, the share error is set instead of throwing.
 */
private fun shareLink(
    editor: SubscriptionLinkEditor,
    current: String,
    context: Context,
    title: String,
) {
    editor.errorId = null
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, current)

    try {
        context.startActivity(Intent.createChooser(intent, title))
    } catch (_: ActivityNotFoundException) {
        editor.errorId = R.string.subscription_link_share_error
    } catch (_: SecurityException) {
        editor.errorId = R.string.subscription_link_share_error
    }
}
