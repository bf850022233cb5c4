/*
 * Shows the toggle and submit buttons that move a SubscriptionLinkEditor between viewing, editing
 * and saving. The first submit only switches the editor into editing. The next submit trims the
 * link, sets saving and passes the link to onSave with a callback. A null result closes the editor
 * and shows a toast, and any other value becomes errorId. Both buttons stay disabled while saving,
 * which blocks duplicate submissions.
 */
package com.telvono.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvono.app.R
import com.telvono.app.core.storage.StoredSubscription

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.SaveAndEditButtons(
    editor: SubscriptionLinkEditor,
    source: StoredSubscription,
    onSave: (StoredSubscription, String, (Int?) -> Unit) -> Unit,
    context: Context,
) {
    val onToggle = remember(editor, source) {
        {
            // While editing, the toggle acts as cancel by calling edit with the unchanged source
            // and the current name; otherwise it closes the editor.
            if (editor.editing) editor.edit(source, editor.name) else editor.close()
        }
    }
    val onSubmit = remember(editor, onSave, source, context) {
        {
            editor.errorId = null
            if (!editor.editing) {
                editor.editing = true
            } else {
                // Surrounding whitespace is trimmed, so " link " is saved as "link".
                val link = editor.value.trim()
                editor.saving = true
                onSave(source, link) { resultId ->
                    // Ignore results for a subscription that is no longer being edited
                    if (editor.original === source) {
                        editor.saving = false
                        // A null result means success. Any other value is a string resource id
                        // that is shown as the error, and the editor stays open.
                        if (resultId == null) {
                            editor.close()
                            Toast.makeText(
                                context.applicationContext,
                                context.getString(R.string.subscription_link_saved),
                                Toast.LENGTH_SHORT,
                            ).show()
                        } else {
                            editor.errorId = resultId
                        }
                    }
                }
            }
        }
    }

    TextButton(onClick = onToggle, enabled = !editor.saving) {
        CancelCloseLabel(editor)
    }
    Spacer(Modifier.width(6.dp))
    Button(onClick = onSubmit, enabled = !editor.saving) {
        SaveEditLabel(editor)
    }
}
