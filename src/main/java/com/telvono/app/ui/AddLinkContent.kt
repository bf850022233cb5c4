/*
 * Renders the screen for adding a link or a selected profile file and passing it to an import
 * callback. A scrolling column at least as tall as the viewport holds two groups pushed apart. The
 * top group has either an editable link field or the selected profile's panel, then error,
 * clipboard and privacy notices. The bottom group has a progress bar and the main action button.
 * Typing in the field clears both draft errors and the emptyClipboard flag, so old notices
 * disappear while the user edits. The button sends the selected file's content when there is one,
 * and otherwise the trimmed typed text.
 */
package com.telvono.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.core.SelectedProfile
import com.telvono.app.ui.components.FeedbackPanel
import com.telvono.app.ui.components.MainAction
import com.telvono.app.ui.components.Mark

@Composable
internal fun AddLinkContent(selected: SelectedProfile?, draft: LinkDraft, colors: ColorScheme, showTitle: Boolean, enabled: Boolean, emptyClipboard: MutableState<Boolean>, pasteFromClipboard: () -> Unit, scanQr: () -> Unit, chooseDocument: (String) -> Unit, context: Context, state: MainViewModel.UiState, shouldConnect: Boolean, onImport: (String, Boolean) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxHeight is captured here so the inner column below can use it as a minimum height.
        // With SpaceBetween, this keeps the action group at the bottom when the content is short,
        // and still lets the page scroll when the content is taller.
        val contentMaxHeight = maxHeight
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = contentMaxHeight)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Column {
                        if (showTitle) {
                            PageTitle(stringResource(R.string.add_title))
                            Spacer(Modifier.height(12.dp))
                            ReferenceDivider()
                            Spacer(Modifier.height(12.dp))
                        }
                        Text(
                            stringResource(R.string.reference_add_intro),
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
    
                    // When a profile is selected, the text field is not shown at all. Any
                    // draft.text stays in the draft, but the action button sends the selected
                    // content instead.
                    if (selected == null) {
                        Column {
                            ReferenceSectionLabel(stringResource(R.string.add_label))
                            Spacer(Modifier.height(8.dp))
                            ReferenceLinkField(
                                draft.text,
                                {
                                    // Every edit resets draft.importError and draft.fileError and
                                    // the caller-owned emptyClipboard flag, so no notice outlives
                                    // the input it described.
                                    draft.text = it
                                    draft.importError = null
                                    draft.fileError = null
                                    emptyClipboard.value = false
                                },
                                enabled,
                                draft.importError
                            )
                        }
                    } else {
                        Column {
                            ReferenceSectionLabel(stringResource(R.string.reference_selected_file))
                            Spacer(Modifier.height(8.dp))
                            ReferencePanel {
                                FileReadyRow(colors, selected)
                            }
                            // The clear button's handler is whatever DiscardFileAction(draft)
                            // returns. It follows the same enabled flag as the rest of the inputs.
                            TextButton(onClick = DiscardFileAction(draft), enabled = enabled) { Text(stringResource(R.string.enter_another_link), fontWeight = FontWeight.Bold) }
                        }
                    }
    
                    ReferencePanel(contentPadding = PaddingValues(0.dp)) {
                        LinkActionsColumn(enabled, pasteFromClipboard, scanQr, draft, chooseDocument)
                    }
    
                    draft.importError?.let {
                        FeedbackPanel(it, true)
                    }
                    
                    // fileError holds a string resource id rather than text. Two camera-related
                    // ids also get recovery buttons below the message.
                    draft.fileError?.let { error ->
                        FeedbackPanel(stringResource(error), true)
                        if (error == R.string.qr_camera_permission || error == R.string.qr_camera_unavailable) { 
                            TextButton(onClick = { chooseDocument("image/*") }) { Text(stringResource(R.string.qr_open_image)) }
                        }
                        if (error == R.string.qr_camera_permission) { 
                            TextButton({ 
                                try { 
                                    // This opens the app's own system details page through a
                                    // "package" URI built from context.packageName. If no activity
                                    // can handle it, the error becomes qr_camera_unavailable. That
                                    // hides this settings button on the next composition and keeps
                                    // the choose-image button.
                                    context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", context.packageName, null)))
                                } catch (_: ActivityNotFoundException) { 
                                    draft.fileError = R.string.qr_camera_unavailable
                                }
                            }) { Text(stringResource(R.string.qr_app_permissions)) } 
                        }
                    }
    
                    if (emptyClipboard.value) {
                        FeedbackPanel(stringResource(R.string.clip_empty))
                    }
                    
                    Text(
                        stringResource(R.string.link_privacy, "203.0.113.10"),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
    
                Column(Modifier.fillMaxWidth().padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The bar appears while either the view model is importing or the draft is
                    // still reading.
                    if (state.importing || draft.reading) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Importing takes priority for the label. For example, if importing and
                    // shouldConnect are both true, the label shows the importing text, but the
                    // mark below is still Power because it checks only shouldConnect.
                    val label = when { 
                        state.importing -> R.string.importing
                        shouldConnect -> R.string.add_connect
                        else -> R.string.add_import 
                    }
                    MainAction(
                        label = stringResource(label),
                        mark = if (shouldConnect) Mark.Power else Mark.Plus,
                        enabled = enabled && (selected != null || draft.text.isNotBlank()),
                        onClick = remember(onImport, selected, draft, shouldConnect) {
                            {
                                // The lambda is remembered per onImport, selected, draft and
                                // shouldConnect, but it reads draft.text when clicked, so text
                                // edits need no new key. Typed text is trimmed ("  abc " sends
                                // "abc"), while selected.content is passed unchanged.
                                val value = selected?.content ?: draft.text.trim()
                                onImport(value, shouldConnect)
                            }
                        }
                    )
                }
            }
        }
    }
}
