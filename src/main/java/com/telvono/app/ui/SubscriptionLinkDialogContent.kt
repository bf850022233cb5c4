/*
 * Draws the body of a subscription-link dialog as a scrollable column. An instance holds its
 * inputs as constructor values and draws them when called as a composable. The editor's editing
 * flag picks between editable fields with a hint, and a read-only view of current with copy and
 * share buttons. Any error id the editor holds is shown below either view, and the save and edit
 * buttons at the bottom get the source subscription and onSave.
 */
package com.telvono.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telvono.app.R
import com.telvono.app.core.storage.StoredSubscription

/**
 * copied is mutable state owned by the caller and passed on to the copy button row; onSave is
 * forwarded unchanged to the save and edit buttons.
 */
internal class SubscriptionLinkDialogContent(
    private val title: String,
    private val editor: SubscriptionLinkEditor,
    private val colors: ColorScheme,
    private val current: String,
    private val context: Context,
    private val copied: MutableState<Boolean>,
    private val source: StoredSubscription,
    private val onSave: (StoredSubscription, String, (Int?) -> Unit) -> Unit,
) {
    /**
     * As an operator, invoke lets callers draw the content as instance(); the opt-in covers
     * FlowRow.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable operator fun invoke()  = Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Heading semantics let screen readers jump straight to the title.
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
        Text(editor.name, style = MaterialTheme.typography.titleMedium, color = colors.primary)
        if (editor.editing) {
            // The edit fields are not saved through the saveable state registry
            CompositionLocalProvider(LocalSaveableStateRegistry provides null) {
                // With a null registry, values the fields keep through rememberSaveable act like
                // plain remember and are lost when the activity is recreated.
                SubscriptionLinkEditorFields(editor)
            }
            Text(stringResource(R.string.subscription_link_update_hint), style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        } else {
            Surface(color = colors.surfaceContainerHigh, shape = RoundedCornerShape(12.dp)) { SubscriptionLinkCurrentValue(current) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { CopyAndShareButtons(editor, context, title, current, copied) }
        }
        // A polite live region has accessibility services read the error aloud when it appears,
        // without interrupting current speech.
        editor.errorId?.let { id ->
            Text(stringResource(id), color = colors.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
        // fillMaxWidth is needed for Arrangement.End to push the buttons to the right edge.
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { SaveAndEditButtons(editor, source, onSave, context) }
    }
}
